package me.pplay.thirdpay;

import me.pplay.thirdpay.log.Logger;

public final class MccCurrencyTable {

	/**
	 * Rows are {MCC, number, currency code}, and only the first and third columns are read here.
	 * The first match wins, so a later duplicate MCC has no effect. Several MCCs share EUR or USD.
	 */
	public static final String[][] TABLE = {
		{"460", "100", "CNY"},		//中国
		{"286", "500", "TRL"},		//土耳其
		{"722", "500", "ARS"},		//阿根廷
		{"257", "599000", "BYR"},	//白俄罗斯
		{"736", "1000", "BOB"},		//玻利维亚
		{"730", "75000", "CLP"},	//智利
		{"602", "500", "EGP"},		//埃及
		{"639", "5000", "KES"},		//肯尼亚
		{"621", "5000", "NGN"},		//尼日利亚
		{"410", "500", "PKR"},		//巴基斯坦
		{"716", "400", "PEN"},		//秘鲁
		{"515", "1800", "PHP"},		//菲律宾
		{"640", "42373", "TZS"},	//坦桑尼亚
		{"520", "900", "THB"},		//泰国 -> THB (泰铢)
		{"255", "1200", "UAH"},		//乌克兰
		{"452", "1000000", "VND"},	//越南
		{"401", "40000", "KZT"},	//哈萨克斯坦
		{"208", "150", "EUR"},		//法国
		{"222", "200", "EUR"},		//意大利
		{"470", "200", "BDT"},		//孟加拉国
		{"456", "90", "USD"},		//柬埔寨
		{"370", "5000", "DOP"},		//多米尼加
		{"740", "50", "USD"},		//厄瓜多尔
		{"710", "117", "NIO"},		//尼加拉瓜
		{"704", "1491", "GTQ"},		//危地马拉
		{"744", "136", "USD"},		//巴拉圭
		{"748", "2200", "UYU"},		//乌拉圭
		{"708", "4198", "HNL"},		//洪都拉斯
		{"724", "400", "BRL"},		//巴西
		{"510", "200000", "IDR"},	//印尼
		{"732", "380000", "COP"},	//哥伦比亚
		{"250", "3000", "RUR"},		//俄罗斯
		{"466", "5000", "NTD"},		//台湾
		{"502", "200", "MYR"},		//马来西亚
		{"620", "100", "GHS"},		//加纳
		{"404", "500", "INR"},		//印度
		{"248", "32", "EUR"},		//爱沙尼亚
		{"429", "500", "NPR"},		//尼泊尔
		{"734", "500", "VEF"},		//委内瑞拉
		{"334", "1304", "MXP"},		//墨西哥
		{"655", "877", "ZAR"},		//南非
		{"420", "500", "SAR"},		//沙特阿拉伯
		{"424", "1000", "AED"},		//阿联酋
		{"416", "63", "JOD"},		//约旦
		{"714", "200", "USD"},		//巴拿马
		{"418", "120000", "IQD"},	//伊拉克
		{"214", "200", "EUR"},		//西班牙
		{"425", "200", "ILS"},		//以色列
		{"262", "49", "EUR"},		//德国
	};

	/**
	 * Exact string match over TABLE in order. For example, "724" returns "BRL" and "262" returns
	 * "EUR". A null or unlisted value, or "460" with extra digits, returns "USD".
	 */
	public static String getCurrencyUnit(final String mcc) {
		
		Logger.log("getCurrencyUnit mcc = " + mcc);
		
		String result = "USD";									//默认使用美金
		
		try														//大多是国家mcc:付款单位=是一对一
		{
			for (int n = 0; n < TABLE.length; n++)
			{
				String[] line = TABLE[n];
				
				if (line[0].equals(mcc))
				{
					Logger.log("getCurrencyUnit get! " + line[2]);
					
					result = line[2];
					break;
				}
			}
		}
		catch (Exception ex)
		{
			Logger.log(ex);
		}
		
		Logger.log("getCurrencyUnit unit = " + result);
		
		return result;
	}
}
