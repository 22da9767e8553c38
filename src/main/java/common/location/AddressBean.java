/*
 * Holds the parts of one address as Strings set one at a time. Of these, only city_name has a
 * getter, and the field names keep their underscores as written.
 */
package common.location;

/**
 * 新浪地址服务返回的一条地址
 */
public class AddressBean {
	private String status;
	private String prov_name;
	private String city_name;
	private String city;
	private String district_name;
	private String street;

	public void setStatus(String status) {
		this.status = status;
	}

	public void setProv_name(String prov_name) {
		this.prov_name = prov_name;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict_name(String district_name) {
		this.district_name = district_name;
	}

	public void setStreet(String street) {
		this.street = street;
	}
}
