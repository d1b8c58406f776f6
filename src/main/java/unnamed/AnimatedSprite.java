/*
 * A two-image button: the idle image and the active image are each split into frameCount equal
 * rows, and one fixed row of each is drawn. State 0 draws the idle row, 1 and 2 the active row,
 * other states nothing. A press tells the listener to cancel; a release returns to idle and
 * reports index to the owner and then the listener. Width and height report the idle size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite implements Drawable {
	
	private Image idleImage,activeImage;
	private int idleFrameIndex,activeFrameIndex,activeWidth,activeHeight,state,index;
	public int x,y,idleWidth,idleHeight;
	private ValueListener2 owner;
  public Callback listener;
	public  AnimatedSprite(int index,ValueListener2 owner,
			Image idleImage, int idleFrameIndex,int frameCount, Image activeImage,
			int activeFrameIndex) {
		this.idleImage = idleImage;
    this.owner=owner;
    this.index=index;
		this.activeImage = activeImage;
		this.activeFrameIndex = activeFrameIndex;
		this.idleFrameIndex = idleFrameIndex;
		activeWidth = activeImage.getWidth();
		// Frame height is the image height over frameCount, so frameCount 0 throws
		// ArithmeticException here.
		activeHeight = activeImage.getHeight() / frameCount;
		idleWidth = idleImage.getWidth();
		idleHeight = idleImage.getHeight() / frameCount;
	}

	public final void paint(final Graphics g) {

		switch (state) {
		case 0:
			DrawUtil.drawFrame(g, idleImage, x, y, idleWidth,
					idleHeight, idleFrameIndex, 0);
			break;
		case 1:
		case 2:
			DrawUtil.drawFrame(g, activeImage, x, y, activeWidth,
					activeHeight, activeFrameIndex, 0);
			break;
		}
	}


	public final void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public final boolean isEnabled() {
		return true;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}
	public final int getWidth() {
		return idleWidth;
	}

	public final int getHeight() {
		return idleHeight;
	}
	/**
	 * Always reports the press as handled and does not change the state.
	 */
	public final boolean onPress(){
		if(listener!=null)listener.onCancel();
		return true;
	}
	public final void notifySelected(){
    // owner must be non-null; it is told before the optional listener.
    owner.onValueChanged(index);
    if(listener!=null){
      listener.onSelect(index);
    }
  }
	public final void onRelease(){
    setState(0);
    notifySelected();
	}
	public final void setState(int newState){
		state=newState;
    System.out.println("setState index=" + index + "state=" + state);
	}

	
}
