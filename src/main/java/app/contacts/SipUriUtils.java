/*
 * Parses SIP and tel address strings with one regular expression, whose six capture groups (listed
 * below) feed each extractor, and resolves a caller's label from system contacts. Every extractor
 * recompiles the pattern and calls find(); the pattern is anchored only at the start, so text
 * after the address is ignored. normalizeUri strips the scheme, then either trims to user@domain
 * through isSipUri and getAddress, or appends the server domain through isSimpleUserName.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;

import contacts.Contact;
import contacts.ContactHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The sip uri pattern groups:
// group(1) = display name
// group(2) = scheme (sip, tel, sips or tels)
// group(3) = user@domain
// group(4) = user name
// group(5) = domain
// group(6) = port, if any
public class SipUriUtils {

	// Returns the display name of the matching contact, otherwise the user name of the uri.
	public static String resolveDisplayName(final String uri, Context context) {
		String aliasName = null;
		if (uri != null) {
			parseDisplayName(uri, false);
			String simpUri = getUserName(uri);
			
			Contact contact = ContactHelper.findSystemContactByPhone(context, uri);
			// Retry with the bare user name only when it differs from the uri, avoiding a second
			// identical lookup.
			if (contact == null && !uri.equals(simpUri)) {
				contact = ContactHelper.findSystemContactByPhone(context, simpUri);
			}
			
			if (contact!= null && !StringUtils.isBlank(contact.getDisplayName())) {
				aliasName =  contact.getDisplayName();
			} 
			
			if (aliasName != null) {
				return aliasName;
			}
			
			// No contact, or a contact with a blank name, falls back to the user name.
			return simpUri;
		}
		return uri;
	}

	public static String parseDisplayName(final String uri, boolean useDisplayName) {

		String uriDisplayName = null;
		String uriUserHead = null;
		String uriSimpUri = null;
		String uriUserName = null;
		String uriUserDomain = null;
		String uriPort = null;

		if (!TextUtils.isEmpty(uri)) {
			Pattern p2 = Pattern
					.compile(
							"^(?:\"?(.*?)\"?\\s*<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
			Matcher m2 = p2.matcher(uri);
			boolean isFullExp = m2.find();
			if (isFullExp) {
				m2.group(0);
				uriDisplayName = m2.group(1);
				uriUserHead = m2.group(2);
				uriSimpUri = m2.group(3);
				uriUserName = m2.group(4);
				uriUserDomain = m2.group(5);
				uriPort = m2.group(6);
			}
		}

		PortApplication
				.getEngine()
				.log("getDisplayName",
						"uriUserHead=" + uriUserHead + " uriUserHead="
								+ uriUserHead + " uriDisplayName="
								+ uriDisplayName + " uriSimpUri=" + uriSimpUri
								+ " uriUserName=" + uriUserName
								+ " uriUserDomain=" + uriUserDomain
								+ " uriPort=" + uriPort);
		
		
		if (useDisplayName && uriDisplayName == null) {
			uriDisplayName = uriUserName;
		}

		return uriDisplayName;
	}

	// make sip:user@sip.example to user@sip.example
	// make sips:user@sip.example to user@sip.example
	public static String normalizeUri(String uri, String serverName) {
		if (!TextUtils.isEmpty(uri)) {
			// Strips one leading scheme such as sip:, tel:, sips: or tels: before the input is
			// classified.
			String regEx = "(^((sip|tel)+(s)?+:))";
			uri = uri.replaceFirst(regEx, "");

			if (isSipUri(uri)) {
				uri = getAddress(uri);
			} else if (isSimpleUserName(uri)) {
				uri = uri + "@" + serverName;
			}
		} else {
			uri = null;
		}
		return uri;
	}

	// if uri has no port, return null.
	public static String getPort(final String uri) {
		if (!TextUtils.isEmpty(uri)) {
			// The port group needs a first digit of 1-9, so :0 or :080 leaves it unmatched and
			// null is returned even though the address matched.
			Pattern p2 = Pattern
					.compile(
							"^(?:\"?(.*)\"?<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
			Matcher m2 = p2.matcher(uri);
			boolean isFullExp = m2.find();
			if (isFullExp) {
				m2.group(0);
				m2.group(1);
				m2.group(2);
				m2.group(3);
				m2.group(4);
				m2.group(5);
				return m2.group(6);
			}
		}
		return null;
	}

	// Returns user@domain; an unmatched uri is returned unchanged.
	public static String getAddress(final String uri) {
		if (!TextUtils.isEmpty(uri)) {
			Pattern p2 = Pattern
					.compile(
							"^(?:\"?(.*)\"?<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
			Matcher m2 = p2.matcher(uri);
			boolean isFullExp = m2.find();
			if (isFullExp) {
				m2.group(0);
				m2.group(1);
				m2.group(2);
				String address = m2.group(3);
				m2.group(4);
				m2.group(5);
				m2.group(6);
				return address;
			}
			// Input without user@domain, such as a bare number, is passed through unchanged; only
			// empty input gives null.
			return uri;
		}
		return null;
	}

	// Returns the scheme, or null if not matched.
	public static String getScheme(final String uri) {
		if (!TextUtils.isEmpty(uri)) {
			Pattern p2 = Pattern
					.compile(
							"^(?:\"?(.*)\"?<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
			Matcher m2 = p2.matcher(uri);
			boolean isFullExp = m2.find();
			if (isFullExp) {
				m2.group(0);
				m2.group(1);
				// Group 2 is null when the address has no scheme prefix, even though the rest
				// matched.
				String scheme = m2.group(2);
				m2.group(3);
				m2.group(4);
				m2.group(5);
				m2.group(6);
				return scheme;
			}
		}
		return null;
	}

	// uri could be 203.0.113.16:5080 or http://203.0.113.16
	public static URL toUrl(final String uri) {
		URL url = null;

		try {
			String tUrl = uri;
			if (!TextUtils.isEmpty(tUrl)) {
				// add http header
				if (!tUrl.startsWith("http://") && !tUrl.startsWith("https://")) {
					tUrl = "http://" + tUrl;
				}
				url = new URL(tUrl);
			}
		} catch (MalformedURLException e) {
		}

		return url;
	}

	// Returns the domain, or null if not matched.
	public static String getDomain(final String uri) {
		if (!TextUtils.isEmpty(uri)) {
			Pattern p2 = Pattern
					.compile(
							"^(?:\"?(.*)\"?<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
			Matcher m2 = p2.matcher(uri);
			boolean isFullExp = m2.find();
			if (isFullExp) {
				m2.group(0);
				m2.group(1);
				m2.group(2);
				m2.group(3);
				m2.group(4);
				String domain = m2.group(5);
				m2.group(6);
				return domain;
			}
		}
		return null;
	}

	// Returns the user name; an unmatched uri is returned unchanged.
	public static String getUserName(final String uri) {
		String name = null;
		if (!TextUtils.isEmpty(uri)) {
			Pattern p2 = Pattern
					.compile(
							"^(?:\"?(.*)\"?<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
			Matcher m2 = p2.matcher(uri);
			boolean isFullExp = m2.find();
			if (isFullExp) {
				m2.group(0);
				m2.group(1);
				m2.group(2);
				m2.group(3);
				String userName = m2.group(4);
				m2.group(5);
				m2.group(6);
				return userName;
			}
			return uri;
		}
		return name;
	}

	public static boolean isValidChar(String userName) {
		if (userName == null) {
			return false;
		}

		return Pattern.matches("[a-zA-Z0-9\\@\\:\\.\\+\\*\\#\\-_]", userName);
	}

	// check and make sure the user name only include
	// a-z,A-Z,0-9 and others specfied char.
	public static boolean isSimpleUserName(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		// Any character other than ASCII letters, digits, _, +, - or * makes the name non-simple,
		// so bob.smith or alice@host returns false.
		String regEx = "[^\\w\\+_\\-\\*]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(text);
		return !m.find();
	}

	public static String normalizePhoneNumber(String inNumber) {
		// inNumber must not be null, since toCharArray is called on it.
		String number = String.copyValueOf(inNumber.toCharArray());
		// Only strings made purely of digits, +, -, parentheses and whitespace are stripped: +1
		// (555) 010-0000 becomes +15550100000; anything else is just trimmed.
		if (Pattern.matches("[0-9\\+\\-()\\s]+", number)) {
			number = number.replaceAll("[\\s()-]", ""); // 去除空格、括号与-
		}
		return number.trim();
	}

	public static boolean isSipUri(final String uri) {
		if (TextUtils.isEmpty(uri)) {
			return false;
		}
		Pattern p2 = Pattern
				.compile(
						"^(?:\"?(.*)\"?<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
		Matcher m2 = p2.matcher(uri);
		return m2.find();
	}
}
