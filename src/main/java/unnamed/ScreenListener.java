package unnamed;

/**
 * Completion callback: onEvent when a hold, a mover's action or a transition is done (the source,
 * or null); the screen* methods when a role ends a jump, an act or a skill.
 */
public interface ScreenListener {
    /**
     * Called once the step being waited on is done. source may be null.
     */
    void onEvent(Object source);

    void onJumpEnd(Role role);

    void onActEnd(Role role);

    void onSkillEnd(Role role);
}
