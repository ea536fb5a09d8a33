/*
 * Builds XML request bodies as strings for phone-service settings: mobility identity flags, call
 * forwarding variants, anywhere locations, mobility, meet-me conferences and a portal password
 * change. Each public method makes its own StringWriter and XmlSerializer, so calls share no state
 * but TAG. Each one calls startXmlDocument, then writes its child elements, mostly through
 * writeElement, then calls endXmlDocument before reading the writer. That order is required,
 * because the root tag and namespace declarations must come first and the flush in endXmlDocument
 * must run before toString. A checked exception is logged and gives null, and a runtime exception
 * is rethrown to the caller.
 */
package com.belrito.android.xsilibrary.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.ServiceNodes;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.ForwardingSetting;
import com.belrito.android.xsilibrary.core.MobilitySettings;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class XsiXmlBuilder {

	/**
	 * Used only as the log tag; getClass() gives the runtime class, so a subclass logs under its
	 * own simple name.
	 */
	private final String TAG = getClass().getSimpleName();

	public XsiXmlBuilder() {
	}

	/**
	 * Returns a BroadWorksMobilityMobileIdentity document with one child,
	 * useMobilityCallingLineID. For example, true gives that element with text "true" inside the
	 * namespaced root.
	 */
	public String mobilityCallingLineIdXml(boolean enableCallingLineId) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		// Stays null unless every step through endXmlDocument succeeds, so on a logged failure
		// callers get null rather than a partial document.
		String xmlString = null;
		String mobilityCallingLineIdNode = "BroadWorksMobilityMobileIdentity";
		try {
			startXmlDocument(writer, mobilityCallingLineIdNode, serializer);
			serializer.startTag(null, "useMobilityCallingLineID");
			serializer.text(enableCallingLineId ? "true" : "false");
			serializer.endTag(null, "useMobilityCallingLineID");
			endXmlDocument(writer, mobilityCallingLineIdNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}
		return xmlString;
	}

	/**
	 * Uses the same root as mobilityCallingLineIdXml but carries only enableAlerting, so changing
	 * both flags means building two separate documents.
	 */
	public String enableAlertingXml(boolean enableAlerting) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;
		String mobilityMobileIdentityNode = "BroadWorksMobilityMobileIdentity";
		try {
			startXmlDocument(writer, mobilityMobileIdentityNode, serializer);
			serializer.startTag(null, "enableAlerting");
			serializer.text(enableAlerting ? "true" : "false");
			serializer.endTag(null, "enableAlerting");
			endXmlDocument(writer, mobilityMobileIdentityNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}
		return xmlString;
	}

	/**
	 * The root element name comes from ServiceNodes.nodeNameFor(fwdType), and the children depend
	 * on fwdType. For example, CALL_FORWARDING_NO_ANSWER with active true, an empty number and 3
	 * rings gives active false, a nil forwardToPhoneNumber and numberOfRings 3. A null
	 * forwardingSetting still yields a complete document, with active false and nil numbers where
	 * they apply.
	 */
	public String callForwardingXml(int fwdType, ForwardingSetting forwardingSetting) {
		StringWriter writer = new StringWriter();
		String forwardingTypeNode = ServiceNodes.nodeNameFor(fwdType);
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;

		try {
			startXmlDocument(writer, forwardingTypeNode, serializer);
			serializer.startTag(null, "active");
			// For forwarding always, do not disturb and anonymous call rejection the stored active
			// flag is sent as is. For any other type active is written as false unless a non-empty
			// phone number is present. Without a setting it is false.
			if ((forwardingSetting != null)
					&& ((fwdType == ServiceNodes.CALL_FORWARDING_ALWAYS)
							|| (fwdType == ServiceNodes.DO_NOT_DISTURB)
							|| (fwdType == ServiceNodes.ANONYMOUS_CALL_REJECTION)
							|| ((forwardingSetting.getPhoneNumber() != null) && (forwardingSetting
							.getPhoneNumber().length() > 0)))) {
				serializer.text(String.valueOf(forwardingSetting.getActive()));
			} else {
				serializer.text("false");
			}
			serializer.endTag(null, "active");

			// The four call forwarding types always carry forwardToPhoneNumber. With no number it
			// is written as an empty element with xsi:nil="true", which relies on the xsi prefix
			// declared on the root.
			if ((fwdType == ServiceNodes.CALL_FORWARDING_ALWAYS)
					|| (fwdType == ServiceNodes.CALL_FORWARDING_NO_ANSWER)
					|| (fwdType == ServiceNodes.CALL_FORWARDING_BUSY)
					|| (fwdType == ServiceNodes.CALL_FORWARDING_NOT_REACHABLE)) {
				serializer.startTag(null, "forwardToPhoneNumber");
				if ((forwardingSetting != null)
						&& (forwardingSetting.getPhoneNumber() != null)
						&& (forwardingSetting.getPhoneNumber().length() > 0)) {
					serializer.text(forwardingSetting.getPhoneNumber());
				} else {
					serializer.attribute(null, "xsi:nil", "true");
				}
				serializer.endTag(null, "forwardToPhoneNumber");
			}

			// Remote office sends remoteOfficeNumber instead, with the same nil rule.
			if (fwdType == ServiceNodes.REMOTE_OFFICE) {
				serializer.startTag(null, "remoteOfficeNumber");
				if ((forwardingSetting != null)
						&& (forwardingSetting.getPhoneNumber() != null)
						&& (forwardingSetting.getPhoneNumber().length() > 0)) {
					serializer.text(forwardingSetting.getPhoneNumber());
				} else {
					serializer.attribute(null, "xsi:nil", "true");
				}
				serializer.endTag(null, "remoteOfficeNumber");
			}

			// numberOfRings is written only for forwarding on no answer, and only when settings
			// are given.
			if ((fwdType == ServiceNodes.CALL_FORWARDING_NO_ANSWER) && (forwardingSetting != null)) {
				// The ring count is written exactly as getNumberOfRings returns it; no range check
				// is made here.
				writeElement(serializer, "numberOfRings",
						String.valueOf(forwardingSetting.getNumberOfRings()));
			}

			// ringSplash is written only for forwarding always and do not disturb.
			if (((fwdType == ServiceNodes.CALL_FORWARDING_ALWAYS)
					|| (fwdType == ServiceNodes.DO_NOT_DISTURB))
					&& (forwardingSetting != null)) {
				writeElement(serializer, "ringSplash",
						String.valueOf(forwardingSetting.getRingSplash()));
			}

			endXmlDocument(writer, forwardingTypeNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}
		return xmlString;
	}

	/**
	 * settings must be non-null, since a null one throws NullPointerException, which is rethrown
	 * rather than logged. Only the click-to-dial alert flag is sent.
	 */
	public String anywhereXml(AnywhereSettings settings) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;
		String anywhereNode = "BroadWorksAnywhere";
		try {
			startXmlDocument(writer, anywhereNode, serializer);
			writeElement(serializer, "alertAllLocationsForClickToDialCalls",
					String.valueOf(settings.getAlertAllLocationsForClickToDialCalls()));
			endXmlDocument(writer, anywhereNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}
		return xmlString;
	}

	/**
	 * Description has three outcomes. Non-empty text is written as is. An empty description with
	 * shallRemoveNilDescription false gives an element carrying xsi:nil="true". An empty
	 * description with the flag true leaves the element out entirely. The four flags after it are
	 * always written, in fixed order.
	 */
	public String anywhereLocationXml(AnywhereLocation settings,
			boolean shallRemoveNilDescription) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;
		String anywhereLocationNode = "BroadWorksAnywhereLocation";
		try {
			startXmlDocument(writer, anywhereLocationNode, serializer);

			// TextUtils.isEmpty treats null and "" alike, so either leaves phoneNumber out of the
			// document.
			if (!TextUtils.isEmpty(settings.getPhoneNumber()))
				writeElement(serializer, "phoneNumber",
						String.valueOf(settings.getPhoneNumber()));
			if (!TextUtils.isEmpty(settings.getDescription()))
				writeElement(serializer, "description",
						String.valueOf(settings.getDescription()));
			else if (!shallRemoveNilDescription) {
				serializer.startTag(null, "description");
				serializer.attribute(null, "xsi:nil", "true");
				serializer.endTag(null, "description");
			}

			writeElement(serializer, "active", String.valueOf(settings.getActive()));
			writeElement(serializer, "broadworksCallControl",
					String.valueOf(settings.getBroadworksCallControl()));
			writeElement(serializer, "useDiversionInhibitor",
					String.valueOf(settings.getUseDiversionInhibitor()));
			writeElement(serializer, "answerConfirmationRequired",
					String.valueOf(settings.getAnswerConfirmationRequired()));

			endXmlDocument(writer, anywhereLocationNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}
		return xmlString;
	}

	/**
	 * A null or empty mobile number forces active to "false", whatever settings.getActive() holds.
	 * With a number, active comes from settings and phonesToRing is added only when non-empty. The
	 * five alert and control flags follow in both branches.
	 */
	public String mobilityXml(MobilitySettings settings,
			boolean discardMobilePhoneNumber) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;
		String mobilityNode = "BroadWorksMobility";
		try {
			startXmlDocument(writer, mobilityNode, serializer);

			if ((settings.getMobilePhoneNumber() == null)
					|| (settings.getMobilePhoneNumber().length() == 0)) {
				writeElement(serializer, "active", "false");
				serializer
						.startTag(
								null,
								"mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
				serializer
						.endTag(
								null,
								"mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			} else {
				writeElement(serializer, "active",
						String.valueOf(settings.getActive()));
				if ((settings.getPhonesToRing() != null)
						&& (settings.getPhonesToRing().length() > 0)) {
					writeElement(serializer, "phonesToRing",
							String.valueOf(settings.getPhonesToRing()));
				}

				// discardMobilePhoneNumber matters only when a number exists. For example, a
				// non-empty number with the flag true sends active and phonesToRing but no
				// mobilePhoneNumber.
				if (!discardMobilePhoneNumber) {
					writeElement(serializer, "mobilePhoneNumber",
							String.valueOf(settings.getMobilePhoneNumber()));
				}
			}

			// These flags are written after the branch in both cases, so their position in the
			// output never depends on the mobile number.
			writeElement(serializer, "alertClickToDialCalls",
					String.valueOf(settings.getAlertClickToDialCalls()));
			writeElement(serializer, "alertGroupPagingCalls",
					String.valueOf(settings.getAlertGroupPagingCalls()));
			writeElement(serializer, "enableDiversionInhibitor",
					String.valueOf(settings.getEnableDiversionInhibitor()));
			writeElement(serializer, "requireAnswerConfirmation",
					String.valueOf(settings.getRequireAnswerConfirmation()));
			writeElement(serializer, "broadworksCallControl",
					String.valueOf(settings.getBroadworksCallControl()));

			endXmlDocument(writer, mobilityNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}
		return xmlString;
	}

	/**
	 * Only title and startTime come from the caller. Every other conference option is a fixed
	 * value, for example moderatorRequired true and attendeeNotification "Play Tone". The schedule
	 * is reservationless, and startTime is written unchanged with no format check here.
	 */
	public String meetMeConferenceXml(String title, String startTime) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;

		String conferenceNode = "MeetMeConferencingConference";
		try {
			startXmlDocument(writer, conferenceNode, serializer);
			writeElement(serializer, "conferenceTitle", title);
			writeElement(serializer, "restrictParticipants", "false");
			writeElement(serializer, "muteAllAttendeesOnEntry", "false");
			writeElement(serializer, "endConferenceOnModeratorExit", "false");
			writeElement(serializer, "moderatorRequired", "true");
			writeElement(serializer, "requireSecurityPin", "false");
			writeElement(serializer, "allowUniqueIdentifier", "false");
			writeElement(serializer, "attendeeNotification", "Play Tone");
			serializer.startTag(null, "conferenceSchedule");
			serializer.startTag(null, "scheduleReservationless");
			writeElement(serializer, "startTime", startTime);
			serializer
					.startTag(
							null,
							"endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			serializer
					.endTag(
							null,
							"endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			serializer.endTag(null, "scheduleReservationless");
			serializer.endTag(null, "conferenceSchedule");
			endXmlDocument(writer, conferenceNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}

		return xmlString;
	}

	/**
	 * Writes only the conferenceSchedule subtree under the same root as meetMeConferenceXml, so
	 * the document carries the start time and none of the other conference options.
	 */
	public String conferenceScheduleXml(String start) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;

		String conferenceNode = "MeetMeConferencingConference";
		try {
			startXmlDocument(writer, conferenceNode, serializer);
			serializer.startTag(null, "conferenceSchedule");
			serializer.startTag(null, "scheduleReservationless");
			writeElement(serializer, "startTime", start);
			serializer
					.startTag(
							null,
							"endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			serializer
					.endTag(
							null,
							"endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
			serializer.endTag(null, "scheduleReservationless");
			serializer.endTag(null, "conferenceSchedule");
			endXmlDocument(writer, conferenceNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}

		return xmlString;
	}

	/**
	 * Must be the first call on a fresh serializer. setOutput binds it to the writer, and
	 * startDocument writes the UTF-8 declaration with standalone omitted. Attributes must follow
	 * startTag directly, before any text or child, so both namespace declarations go here. The
	 * plain xmlns attribute makes the children, written with a null namespace, fall under the
	 * default namespace in the output text.
	 */
	private void startXmlDocument(StringWriter writer, String mainNode,
			XmlSerializer serializer) throws IOException {
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, mainNode);
		serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
		serializer.attribute(null, "xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
	}

	/**
	 * mainNode must match the name passed to startXmlDocument. endDocument closes any tags still
	 * open, and flush pushes buffered output into the writer, which toString needs. Closing a
	 * StringWriter has no effect, so callers can still read it afterwards.
	 */
	private void endXmlDocument(StringWriter writer, String mainNode,
			XmlSerializer serializer) throws IOException {
		serializer.endTag(null, mainNode);
		serializer.endDocument();
		serializer.flush();
		writer.close();
	}

	/**
	 * Writes one text-only element with no namespace of its own, so it inherits the root's default
	 * namespace. The serializer escapes the text, so characters such as & or < arrive intact.
	 */
	private void writeElement(XmlSerializer serializer, String tag, String text)
			throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, tag);
		serializer.text(text);
		serializer.endTag(null, tag);
	}

	/**
	 * Both passwords are written as plain element text into the returned string. The serializer
	 * escapes special characters, so they reach the document unchanged. Returns null on a checked
	 * failure, like the other builders.
	 */
	public String portalPasswordXml(String oldPassword, String newPassword) {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		String xmlString = null;
		String portalNode = "Portal";
		try {
			startXmlDocument(writer, portalNode, serializer);
			writeElement(serializer, "oldPassword", oldPassword);
			writeElement(serializer, "newPassword", newPassword);
			endXmlDocument(writer, portalNode, serializer);
			xmlString = writer.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.error(TAG, "error occurred while creating xml file");
		}
		return xmlString;
	}

}
