/*
 * Splits vCard text into lines and turns each BEGIN:VCARD … END:VCARD block into a VCard,
 * returning the cards in input order. Each line inside a block is tried against a chain of
 * anchored patterns in a fixed order, so the first one that matches decides where the value goes.
 * Any other "KEY:value" line is kept as an extra, and lines with no colon are only logged at debug
 * level. Null or empty input yields an empty list.
 */
package pl.velvilin.android.common.vcard;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VCardParser {

	private static final String TAG = "VCardParser";
	
	public static List<VCard> parse(String input) {
		List<VCard> vcards = new ArrayList<VCard>();
		
		if (!TextUtils.isEmpty(input)) {
			// CRLF is turned into LF first, so that removing "\n " then joins folded continuation
			// lines: "NOTE:ab\r\n cd" becomes "NOTE:abcd".
			String[] splitInput = input.replaceAll("\r\n", "\n").replaceAll("\n ", "").split("\n");
			
			Pattern versionPattern = Pattern.compile("^VERSION:(.*)$");
			// Only the first two fields are taken, and the line matches only if nothing but
			// semicolons follows them. "N:Doe;John;;;" gives family "Doe" and given "John", while
			// "N:Doe;John;Q;;" falls through to the extras pattern.
			Pattern namePattern = Pattern.compile("^N:([^;]*);([^;]*);*$");
			Pattern fullNamePattern = Pattern.compile("^FN:(.*)$");
			Pattern telPattern = Pattern.compile("^TEL:(.*)$");
			Pattern emailPattern = Pattern.compile("^EMAIL:(.*)$");
			Pattern birthdayPattern = Pattern.compile("^BDAY:(.*)$");
			Pattern genderPattern = Pattern.compile("^GENDER:(.*)$");
			// Must be tried before photoUrlPattern, which matches every PHOTO line; only inline
			// base64 JPEG data is decoded to bytes.
			Pattern photoPattern = Pattern.compile("^PHOTO:data:image/jpeg;base64,(.*)$");
			Pattern photoUrlPattern = Pattern.compile("^PHOTO:(.*)$");
			Pattern uidPattern = Pattern.compile("^UID:(.*)$");
			// The key is everything before the first colon, so "TEL;TYPE=cell:123" is stored under
			// "TEL;TYPE=cell", because the TEL pattern needs "TEL:" right after the name.
			Pattern extraPattern = Pattern.compile("^([^:]+):(.*)$");
			
			// Holds the card being filled between BEGIN and END; it is set back to null after each
			// END.
			VCard vcard = null;
			
			for (String line : splitInput) {
				// Markers are compared exactly, so case or trailing spaces keep a line from
				// opening or closing a card.
				if ("BEGIN:VCARD".equals(line)) {
					vcard = new VCard();
				}
				else
				if ("END:VCARD".equals(line)) {
					vcards.add(vcard);
					vcard = null;
				}
				else {
					Matcher versionMatcher = versionPattern.matcher(line);
					if (versionMatcher.matches())
						vcard.setVersion(versionMatcher.group(1));
					else {
						Matcher nameMatcher = namePattern.matcher(line);
						if (nameMatcher.matches()) {
							vcard.setFamilyName(nameMatcher.group(1));
							vcard.setGivenName(nameMatcher.group(2));
						}
						else {
							Matcher fullNameMatcher = fullNamePattern.matcher(line);
							// FN lines are consumed here without setting anything, which keeps
							// them out of the extras.
							if (!fullNameMatcher.matches()) {
								Matcher telMatcher = telPattern.matcher(line);
								if (telMatcher.matches())
									vcard.setTel(telMatcher.group(1));
								else {
									Matcher emailMatcher = emailPattern.matcher(line);
									if (emailMatcher.matches())
										vcard.setEmail(emailMatcher.group(1));
									else {
										Matcher birthdayMatcher = birthdayPattern.matcher(line);
										if (birthdayMatcher.matches())
											vcard.setBirthday(birthdayMatcher.group(1));
										else {
											Matcher genderMatcher = genderPattern.matcher(line);
											if (genderMatcher.matches())
												vcard.setGender(genderMatcher.group(1));
											else {
												Matcher photoMatcher = photoPattern.matcher(line);
												if (photoMatcher.matches())
													vcard.setPhoto(Base64.decode(photoMatcher.group(1), Base64.DEFAULT));
												else {
													Matcher photoUrlMatcher = photoUrlPattern.matcher(line);
													if (photoUrlMatcher.matches())
														vcard.setPhotoUrl(photoUrlMatcher.group(1));
													else {
														Matcher uidMatcher = uidPattern.matcher(line);
														if (uidMatcher.matches())
															vcard.setUid(uidMatcher.group(1));
														else {
															Matcher extraMatcher = extraPattern.matcher(line);
															if (extraMatcher.matches())
																vcard.putExtra(extraMatcher.group(1), extraMatcher.group(2));
															else
																Log.d(TAG, "Unable to parse line: "+line);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return vcards;
	}
}
