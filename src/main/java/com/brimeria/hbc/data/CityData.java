/*
 * Static strings shared by the area pickers. They hold a fixed JSON catalogue of provinces and
 * their cities, the current pick and the last saved area. Being static, the values last only as
 * long as the app process.
 */
package com.brimeria.hbc.data;

/**
 * Provinces and cities offered by UserModifyArea / UserModifyCity, and the area being edited.
 * Names are written without the 省 / 市 suffix, as LogoActivity stores the located area.
 */
public class CityData {
	/** {"citylist":[{"p":province,"c":[{"n":city},...]},...]} */
	public static String CityList = "{\"citylist\":["
			+ "{\"p\":\"广东\",\"c\":[{\"n\":\"广州\"},{\"n\":\"深圳\"},{\"n\":\"珠海\"},{\"n\":\"汕头\"},{\"n\":\"湛江\"}]},"
			+ "{\"p\":\"北京\",\"c\":[{\"n\":\"北京\"}]},"
			+ "{\"p\":\"上海\",\"c\":[{\"n\":\"上海\"}]},"
			+ "{\"p\":\"天津\",\"c\":[{\"n\":\"天津\"}]},"
			+ "{\"p\":\"河北\",\"c\":[{\"n\":\"石家庄\"},{\"n\":\"唐山\"},{\"n\":\"秦皇岛\"}]},"
			+ "{\"p\":\"福建\",\"c\":[{\"n\":\"福州\"},{\"n\":\"厦门\"},{\"n\":\"泉州\"}]},"
			+ "{\"p\":\"浙江\",\"c\":[{\"n\":\"杭州\"},{\"n\":\"宁波\"},{\"n\":\"温州\"}]},"
			+ "{\"p\":\"江苏\",\"c\":[{\"n\":\"南京\"},{\"n\":\"苏州\"},{\"n\":\"连云港\"}]},"
			+ "{\"p\":\"山东\",\"c\":[{\"n\":\"济南\"},{\"n\":\"青岛\"},{\"n\":\"烟台\"},{\"n\":\"威海\"}]},"
			+ "{\"p\":\"辽宁\",\"c\":[{\"n\":\"沈阳\"},{\"n\":\"大连\"}]},"
			+ "{\"p\":\"海南\",\"c\":[{\"n\":\"海口\"},{\"n\":\"三亚\"}]}"
			+ "]}";
	/** Province picked in UserModifyArea. */
	public static String province = "";
	/** City picked in UserModifyCity. */
	public static String area = "";
	/** Province and city of the user's saved area (UserInformation). */
	public static String lastPprovince = "";
	/**
	 * The city that goes with lastPprovince.
	 */
	public static String lastArea = "";
}
