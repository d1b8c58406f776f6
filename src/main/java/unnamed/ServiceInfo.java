/*
 * Holds the free and charged entry codes and texts, the charge prompt, the message count and the
 * unit price, with toString giving a labelled dump of them.
 */
package unnamed;

public final class ServiceInfo {
	// 免费条目号码
	public String freeCode = "";
	// 免费条目文本
	public String freeText = "";
	// 收费条目号码
	public String chargeCode = "";
	// 收费条目文本
	public String chargeText = "";
	// 收费提示语
	public String chargeTip = "";
	// 收费条数
	public int chargeCount;
	// 收费单价
	public int unitPrice;
	public boolean enabled;
	public int discount=0;
	public int extraCost=0;
	public long timestamp;
	/**
	 * Each labelled field goes on its own line and the dump ends with a blank line; enabled,
	 * discount, extraCost and timestamp are left out.
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("免费号码:").append(this.freeCode).append("\n")
				.toString());
		sb.append(new StringBuffer("免费内容:").append(this.freeText).append("\n")
				.toString());
		sb.append(new StringBuffer("收费号码:").append(this.chargeCode).append("\n")
				.toString());
		sb.append(new StringBuffer("收费内容:").append(this.chargeText).append("\n")
				.toString());
		sb.append(new StringBuffer("收费条数:").append(this.chargeCount).append("\n")
				.toString());
		sb.append(new StringBuffer("收费单价:").append(this.unitPrice).append("\n")
				.toString());
		sb.append(new StringBuffer("收费提示语:").append(this.chargeTip).append("\n\n")
				.toString());
		return sb.toString();
	}
}
