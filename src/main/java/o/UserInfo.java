package o;

/**
 * What the app knows of its user, for ad targeting.
 */
public class UserInfo {

    /**
     * Targeting facts that the app fills and hands to setUserProfile. An unset
     * string is null and an unset number 0: the ad view leaves them out.
     */
    public static class Profile {

	private int age;
	private String birthDate;
	private String gender;
	private String maritalStatus;
	private int income;
	private String education;
	private String city;
	private String area;
	private String keywords;

	public int getAge() {
	    return age;
	}

	public void setAge(int age) {
	    this.age = age;
	}

	public String getBirthDate() {
	    return birthDate;
	}

	public void setBirthDate(String birthDate) {
	    this.birthDate = birthDate;
	}

	public String getGender() {
	    return gender;
	}

	public void setGender(String gender) {
	    this.gender = gender;
	}

	public String getMaritalStatus() {
	    return maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
	    this.maritalStatus = maritalStatus;
	}

	public int getIncome() {
	    return income;
	}

	public void setIncome(int income) {
	    this.income = income;
	}

	public String getEducation() {
	    return education;
	}

	public void setEducation(String education) {
	    this.education = education;
	}

	public String getCity() {
	    return city;
	}

	public void setCity(String city) {
	    this.city = city;
	}

	public String getArea() {
	    return area;
	}

	public void setArea(String area) {
	    this.area = area;
	}

	public String getKeywords() {
	    return keywords;
	}

	public void setKeywords(String keywords) {
	    this.keywords = keywords;
	}
    }
}
