/*
 * An immutable pair of a city id and its display text, both set at construction.
 */
package com568e.portal568play.sdk;

class CityItem {
	private String cityId;
	private String cityText;
	
	public CityItem(String cityId, String cityText) {
		this.cityId = cityId;
		this.cityText = cityText;
	}
	
	public String getCityId() {
		return cityId;
	}
	
	public String getCityText() {
		return cityText;
	}
}
