package zml.lib.ueba.profiles;

/**
 * Identifier is fixed at construction; type and risk score stay null until set, and the score is
 * kept as a String.
 */
public class Profile {

	private final String identifier;
	private ProfileType profileType;
	private String riskScore;

	@SuppressWarnings("unused")
	private Profile() {
		this.identifier = null;
	}

	public Profile(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return this.identifier;
	}

	/**
	 * @return the profileType
	 */
	public ProfileType getProfileType() {
		return this.profileType;
	}

	/**
	 * @param profileType the profileType to set
	 */
	public void setProfileType(ProfileType profileType) {
		this.profileType = profileType;
	}

	/**
	 * @return the riskScore
	 */
	public String getRiskScore() {
		return this.riskScore;
	}

	/**
	 * @param riskScore the riskScore to set
	 */
	public void setRiskScore(String riskScore) {
		this.riskScore = riskScore;
	}

}
