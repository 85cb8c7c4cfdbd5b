package me.pplay.thirdpay.paylogic;

/**
 * The order being paid: the partner's order (parsed by PayLogic), the pay server's reply (PayHandler)
 * and the last result shown (PayActivity).
 */
public final class OrderInfo {
	public int cpId = 0;
	public int price = 0;
	public int cpChannel = 0;
	public int productId = 0;
	public String reserved = "";
	public String notifyUrl = "";
	public String cpCurrency = "";
	public String userId = "";
	public boolean googleOnly = false;
	/** Currency of the operator prefix, then the currency of the last result shown. */
	public String currency = "";
	public String orderCode = "";

	public String tradeCode = "";
	public String googleKey = "";
	public String rate = "";
	public int singlePay = 0;

	public int payType = 0;
	public double amount = 0.0;
	public String googlePayId = "";
}
