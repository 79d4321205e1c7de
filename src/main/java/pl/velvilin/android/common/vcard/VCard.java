package pl.velvilin.android.common.vcard;

import android.util.Base64;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One contact card. toString writes the vCard text that VCardParser reads back into the same
 * fields.
 */
public class VCard {

	private static final String NEW_LINE = "\n";

	/**
	 * Lines longer than this are folded: the rest goes on following lines that start with one
	 * space, which VCardParser joins back.
	 */
	private static final int LINE_LENGTH = 75;

	/**
	 * The default version is 4.0; null leaves the VERSION line out.
	 */
	private String mVersion = "4.0";
	private String mFamilyName;
	private String mGivenName;
	private String mTel;
	private String mEmail;
	private String mBirthday;
	private String mGender;
	private byte[] mPhoto;
	private String mPhotoUrl;
	private String mUid;

	// other "KEY:value" lines, in the order they were put
	private final List<Map.Entry<String, String>> mExtras = new ArrayList<Map.Entry<String, String>>();

	public VCard() {

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BEGIN:VCARD" + NEW_LINE);
		appendLine(builder, "VERSION", mVersion);
		if (mFamilyName != null || mGivenName != null) {
			String family = mFamilyName != null ? mFamilyName : "";
			String given = mGivenName != null ? mGivenName : "";
			// N has five parts, family name first. For example, given name Ann with no family name
			// gives N ";Ann;;;" and FN "Ann".
			appendLine(builder, "N", family + ";" + given + ";;;");
			// The trim drops the space when one of the two names is missing.
			appendLine(builder, "FN", (given + " " + family).trim());
		}
		appendLine(builder, "TEL", mTel);
		appendLine(builder, "EMAIL", mEmail);
		appendLine(builder, "BDAY", mBirthday);
		appendLine(builder, "GENDER", mGender);
		if (mPhoto != null) {
			// NO_WRAP puts the whole Base64 text on one line, and appendLine folds it. When a
			// photo URL is also set, both PHOTO lines are written.
			appendLine(builder, "PHOTO", "data:image/jpeg;base64," + Base64.encodeToString(mPhoto, Base64.NO_WRAP));
		}
		appendLine(builder, "PHOTO", mPhotoUrl);
		appendLine(builder, "UID", mUid);
		for (Map.Entry<String, String> extra : mExtras) {
			appendLine(builder, extra.getKey(), extra.getValue());
		}
		builder.append("END:VCARD" + NEW_LINE);
		return builder.toString();
	}

	/**
	 * Appends "KEY:value" folded to LINE_LENGTH characters; a null value writes nothing.
	 */
	private static void appendLine(StringBuilder builder, String key, String value) {
		if (value == null) {
			return;
		}
		String line = key + ":" + value;
		// Lengths are counted in chars.
		builder.append(line, 0, Math.min(LINE_LENGTH, line.length()));
		// The first line holds 75 chars; each later line holds a space plus 74. A 200-char line
		// becomes parts of 75, 74 and 51.
		for (int start = LINE_LENGTH; start < line.length(); start += LINE_LENGTH - 1) {
			builder.append(NEW_LINE + " ");
			builder.append(line, start, Math.min(start + LINE_LENGTH - 1, line.length()));
		}
		builder.append(NEW_LINE);
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String familyName) {
		mFamilyName = familyName;
	}

	public String getGivenName() {
		return mGivenName;
	}

	public void setGivenName(String givenName) {
		mGivenName = givenName;
	}

	public String getTel() {
		return mTel;
	}

	public void setTel(String tel) {
		mTel = tel;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}

	public String getGender() {
		return mGender;
	}

	public void setGender(String gender) {
		mGender = gender;
	}

	/**
	 * @return the JPEG bytes of an inline photo, null if none
	 */
	public byte[] getPhoto() {
		// The stored array itself is returned.
		return mPhoto;
	}

	public void setPhoto(byte[] photo) {
		mPhoto = photo;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		mPhotoUrl = photoUrl;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	/**
	 * @return the other properties as (key, value) in their order; a key keeps its parameters,
	 * e.g. "TEL;TYPE=work"
	 */
	public List<Map.Entry<String, String>> getExtras() {
		// The list itself is returned, so changes made through it show up in toString.
		return mExtras;
	}

	public void putExtra(String key, String value) {
		// A repeated key is kept; each entry is written as its own line.
		mExtras.add(new AbstractMap.SimpleImmutableEntry<String, String>(key, value));
	}
}
