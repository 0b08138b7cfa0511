// Stands in for android.net.sip.SipProfile, which Android 15 no longer has: no audio, no network.
package android.net.sip;

/**
 * A SIP account: user name and server domain, which make up the URI "sip:user@domain".
 */
public class SipProfile {

	private String userName;
	private String domain;
	private String password;
	private String profileName;

	private SipProfile() {
	}

	public String getUriString() {
		return "sip:" + userName + "@" + domain;
	}

	public static class Builder {

		private final SipProfile profile = new SipProfile();

		public Builder(String username, String serverDomain) {
			profile.userName = username;
			profile.domain = serverDomain;
		}

		public Builder setPassword(String password) {
			profile.password = password;
			return this;
		}

		public Builder setProfileName(String name) {
			profile.profileName = name;
			return this;
		}

		public SipProfile build() {
			SipProfile built = new SipProfile();
			built.userName = profile.userName;
			built.domain = profile.domain;
			built.password = profile.password;
			built.profileName = profile.profileName;
			return built;
		}
	}
}
