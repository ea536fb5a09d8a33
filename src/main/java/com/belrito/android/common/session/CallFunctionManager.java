/*
 * Decides which call function ids a call screen offers, and in which slot group each one lands. A
 * code map from slot key to function id comes either from setFunctionCodes or from the defaults.
 * It is intersected with three id lists, built once in the constructor, to give the enabled,
 * available and tertiary maps. Each update method copies one of those maps, drops ids that the
 * call's state and the controller's settings rule out, and splits the rest by key order into a
 * capped main map and an overflow map. Every method touching these maps is synchronized on the
 * single instance, and each map getter returns a fresh copy, so callers never hold the live maps.
 */
package com.belrito.android.common.session;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.logging.Logger2;

import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.TreeMap;

public class CallFunctionManager
		implements
			CallFunctionSource {

	private static final String logTag = Logger2.getTag(CallFunctionManager.class);
	/**
	 * Built eagerly when the class is first loaded, so the constructor's calls into CallController
	 * run at that moment and CallController must already be able to answer them.
	 */
	private static CallFunctionManager instance = new CallFunctionManager();
	/**
	 * Slot key to function id. setFunctionCodes replaces it wholesale and keeps the passed map
	 * object itself rather than a copy.
	 */
	private TreeMap<Integer, Integer> functionCodes = new TreeMap<Integer, Integer>();
	/**
	 * Ids allowed into enabledMap, which feeds updatePrimaryFunctions. Only membership is checked,
	 * so the order of this list has no effect.
	 */
	private ArrayList<Integer> primaryIds = new ArrayList<Integer>();
	/**
	 * Ids allowed into availableMap. Each id's index in this list becomes its key there, so this
	 * order is the order seen by updateSecondaryFunctions.
	 */
	private ArrayList<Integer> availableIds = new ArrayList<Integer>();
	/**
	 * Same role as availableIds, but for tertiaryMap, whose keys are indexes into this list.
	 */
	private ArrayList<Integer> secondaryIds = new ArrayList<Integer>();
	private TreeMap<Integer, Integer> enabledMap = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> availableMap = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> tertiaryMap = new TreeMap<Integer, Integer>();
	/**
	 * This map and the five after it are rebuilt only by the update methods and start empty. Their
	 * getters return empty maps until the matching update has run with a non-null call.
	 */
	private TreeMap<Integer, Integer> primaryMap = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> primaryOverflowMap = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> secondaryMap = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> secondaryOverflowMap = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> quaternaryMap = new TreeMap<Integer, Integer>();
	private TreeMap<Integer, Integer> quaternaryOverflowMap = new TreeMap<Integer, Integer>();

	private CallFunctionManager() {
		Logger2.debug(logTag, "CallFunctionManager()#");
		// The UC and UVS switches are read once, so the id lists stay fixed for the life of the
		// singleton. With both off, ids 7, 8, 9, 10 and 11 are absent from every list and can
		// never reach any map.
		boolean isUcEnabled = CallController.getInstance().getUCConfiguration().isUcEnabled();
		boolean isUvsEnabled = CallController.getInstance().getUCConfiguration().isUvsEnabled();

		// Create static element for monitoring buttons in on Status Bar
		primaryIds.add(0);

		primaryIds.add(1);
		primaryIds.add(2);

		primaryIds.add(4); //conference

		primaryIds.add(3); // video

		primaryIds.add(6); //transfer blind

		primaryIds.add(5); //transfer attended 

		if (isUcEnabled) {
			primaryIds.add(9); //Do Not Disturb
		}

		if (isUvsEnabled) {
			primaryIds.add(10);
			primaryIds.add(11);

			primaryIds.add(8);
			primaryIds.add(7);
		}

		availableIds.add(18);
		availableIds.add(1);
		availableIds.add(0);
		availableIds.add(2);
		availableIds.add(13);
		availableIds.add(6); // blind transfer
		availableIds.add(4);
		availableIds.add(12);
		availableIds.add(5); //attended transfer

		if (isUvsEnabled) {
			availableIds.add(7); //REGBWM
			availableIds.add(8);
		}

		if (isUcEnabled) {
			availableIds.add(9);
		}

		if (isUvsEnabled) {
			availableIds.add(10);
			availableIds.add(11);
		}

		for (Entry<Integer, Integer> e : functionCodes.entrySet()) {
			if (availableIds.contains(e.getValue())) {
				availableMap.put(e.getKey(), e.getValue());
			}
		}

		secondaryIds.add(1);
		secondaryIds.add(0);
		secondaryIds.add(2);
		secondaryIds.add(3);
		secondaryIds.add(12);
		secondaryIds.add(4); //conference

		secondaryIds.add(6); //blind transfer
		secondaryIds.add(5); //attended transfer

		if (isUcEnabled) {
			secondaryIds.add(9);
		}

		if (isUvsEnabled) {
			secondaryIds.add(10); //BWM
			secondaryIds.add(11);
			secondaryIds.add(8);
			secondaryIds.add(7); //REGBWM
		}

		// Must come last: setFunctionCodes filters against the id lists filled above, so calling
		// it earlier would leave the enabled, available and tertiary maps empty.
		setFunctionCodes(null); // init to defaults
	}

	public static CallFunctionManager getInstance() {
		return instance;
	}

	private void initDefaults() {
		// Keys run 0 through 14 in put order, so this order is the default display order. Passing
		// the non-empty map to setFunctionCodes takes its else branch, so the recursion started by
		// a null argument stops after one level.
		TreeMap<Integer, Integer> defaultFunctionCodes = new TreeMap<Integer, Integer>();

		// Allocating a int temp
		int temp = 0;
		// Adding temp and values to the map respectively
		defaultFunctionCodes.put(temp++, 18);
		defaultFunctionCodes.put(temp++, 0);
		defaultFunctionCodes.put(temp++, 1);
		defaultFunctionCodes.put(temp++, 2);
		defaultFunctionCodes.put(temp++, 13);
		defaultFunctionCodes.put(temp++, 6);
		defaultFunctionCodes.put(temp++, 4);
		defaultFunctionCodes.put(temp++, 3);

		defaultFunctionCodes.put(temp++, 12);			// Share Files
		defaultFunctionCodes.put(temp++, 5);			// Transfer Type Attended
		defaultFunctionCodes.put(temp++, 7);			// Transfer to BWM Trunk
		defaultFunctionCodes.put(temp++, 8);			// Recall
		defaultFunctionCodes.put(temp++, 9);			// Do Not Disturb
		defaultFunctionCodes.put(temp++, 10);			// Conference to BWM Trunk
		defaultFunctionCodes.put(temp++, 11);			// Recall to BWM Trunk

		setFunctionCodes(defaultFunctionCodes);
	}

	public synchronized void setFunctionCodes(TreeMap<Integer, Integer> newFunctionCodes) {
		int i;

		// The result maps are not touched here, so callers must rerun the update methods to see
		// new codes. The reentrant monitor lets initDefaults call back into this method while the
		// lock is held.
		if ((newFunctionCodes == null) || (newFunctionCodes.isEmpty())) {
			initDefaults();
		} else {
			functionCodes = newFunctionCodes;
			// The maps are rebuilt from the new codes, so functions left out of them disappear.
			enabledMap.clear();
			availableMap.clear();
			tertiaryMap.clear();

			// check for enabled monitoring buttons
			for (Entry<Integer, Integer> e : functionCodes.entrySet()) {
				// Keys stay those of functionCodes, so a code map that lists one id under two keys
				// yields two enabled entries. Id 11 is left out even when UVS put it in
				// primaryIds.
				if (primaryIds.contains(e.getValue())) {
					if (e.getValue() != 11) {
						enabledMap.put(e.getKey(), e.getValue());
					}
				}
			}

			// check for available monitoring buttons
			for (i = 0; i < availableIds.size(); i++) {
				// Each id is added at most once, however many keys hold it. With the defaults and
				// UC and UVS on, key 4 holds 13, because 13 sits at index 4 of availableIds.
				if (functionCodes.containsValue(availableIds.get(i))) {
					availableMap.put(i, availableIds.get(i));
				}
			}

			// check for available monitoring buttons for default menu
			for (i = 0; i < secondaryIds.size(); i++) {
				// Same pattern over secondaryIds. With the defaults, key 3 holds id 3, because
				// index 3 of secondaryIds is 3.
				if (functionCodes.containsValue(secondaryIds.get(i))) {
					tertiaryMap.put(i, secondaryIds.get(i));
				}
			}
		}
	}

	@Override
	public synchronized TreeMap<Integer, Integer> getEnabledFunctions() {
		// A copy, so callers can change the result freely, and a later setFunctionCodes does not
		// alter a map already handed out.
		return new TreeMap<Integer, Integer>(enabledMap);
	}

	@Override
	public synchronized TreeMap<Integer, Integer> getPrimaryFunctions() {

		return new TreeMap<Integer, Integer>(primaryMap);
	}

	public synchronized TreeMap<Integer, Integer> getPrimaryOverflowFunctions() {

		return new TreeMap<Integer, Integer>(primaryOverflowMap);
	}

	public synchronized TreeMap<Integer, Integer> getAvailableFunctions() {

		return new TreeMap<Integer, Integer>(availableMap);
	}

	public synchronized TreeMap<Integer, Integer> getSecondaryFunctions() {
		return new TreeMap<Integer, Integer>(secondaryMap);
	}

	public synchronized TreeMap<Integer, Integer> getSecondaryOverflowFunctions() {

		return new TreeMap<Integer, Integer>(secondaryOverflowMap);
	}

	public synchronized TreeMap<Integer, Integer> getTertiaryFunctions() {

		return new TreeMap<Integer, Integer>(tertiaryMap);
	}

	public synchronized TreeMap<Integer, Integer> getQuaternaryFunctions() {

		return new TreeMap<Integer, Integer>(quaternaryMap);
	}

	public synchronized TreeMap<Integer, Integer> getQuaternaryOverflowFunctions() {

		return new TreeMap<Integer, Integer>(quaternaryOverflowMap);
	}

	// updates the status bar buttons when call state or call changes
	public synchronized void updatePrimaryFunctions(Call currentCall,
			boolean secondCall) {
		TreeMap<Integer, Integer> mapToFilter;
		TreeMap<Integer, Integer> internalMap;
		boolean disabledValue;
		boolean enableValue;
		CallController callController;
		boolean isUcEnabled;

		// Two copies are taken because the loop walks internalMap while removing from mapToFilter;
		// one shared map would throw ConcurrentModificationException. Since mapToFilter starts
		// full, an enable only re-puts an entry already there. Only removals change the result,
		// and ids that no case names pass through.
		mapToFilter = new TreeMap<Integer, Integer>(getEnabledFunctions());
		internalMap = new TreeMap<Integer, Integer>(getEnabledFunctions());

		// Returning here also skips the rebuild below, so the primary and overflow maps keep
		// whatever the previous update left in them.
		if (currentCall == null) {			// don't filter functions if no call

			return;
		}

		callController = CallController.getInstance();
		// Conference rules differ: ids 8 and 11 are kept, and ids 9 and 10 always go. Ids 3 and 7
		// depend only on controller capability, not on the call's FAC or talk-first flags.
		if (currentCall.isConference()) {
			for (Entry<Integer, Integer> e : internalMap.entrySet()) {
				disabledValue = false;
				enableValue = false;

				switch (e.getValue()) {
					case 5 :		// att transfer - consult only
						// With secondCall true, id 5 is removed and id 6 survives unless the call
						// is FAC. With it false, 5 is kept and 6 is removed.
						enableValue = !secondCall;
						disabledValue = secondCall;
						break;
					case 6 :		// blind transfer - consult only
						if (secondCall && !currentCall.isFAC()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					case 8 :
					case 11 :
						enableValue = true;
						break;
					case 3 :
						if (callController.canAddVideo()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}
						break;
					case 7 :
						if (callController.getSipCallManager()
								.isTransferSupported()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}
						break;
					case 9 :
					case 10 :
						disabledValue = true;
						break;

				}

				if (enableValue) {
					mapToFilter.put(e.getKey(), e.getValue());
				}

				if (disabledValue) {
					mapToFilter.remove(e.getKey());
				}
			}

		} else {

			// Read once per update rather than per entry, since only id 9 uses it.
			isUcEnabled =
					callController.getUCConfiguration().isUcEnabled();
			for (Entry<Integer, Integer> e : internalMap.entrySet()) {
				disabledValue = false;
				enableValue = false;

				switch (e.getValue()) {
					case 3 :		// video
						if (!callController.canAddVideo()) {
							disabledValue = true;
						} else {
							enableValue = true;
						}
						break;
					case 5 :		// att transfer
						if (currentCall.isTransferTalkFirst() || secondCall) {
							disabledValue = true;
						} else {
							enableValue = true;
						}

						break;
					case 6 :		// blind transfer
						if (secondCall && !currentCall.isFAC()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					case 7 :		// xfer to bwm trunk
						if (callController.getUCConfiguration().isUvsEnabled() &&
								!currentCall.isFAC() && callController
										.getSipCallManager()
										.isTransferSupported()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					case 8 :		// hide recall button
						disabledValue = true;
						break;
					case 9 :		// do not disturb
						if (isUcEnabled && (!callController
								.getSipCallManager()
								.isPrivacyEnabled())) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					case 10 :		// conference to bwm trunk
						// Id 10 survives only for a call that is not talk-first, on a UVS setup,
						// with no second call. Any other mix removes it.
						if ((!currentCall.isTransferTalkFirst()) &&
								callController.getUCConfiguration().isUvsEnabled()) {

							if (secondCall) {
								disabledValue = true;
							} else {
								enableValue = true;
							}
						} else {
							disabledValue = true;
						}

						break;
					case 11 :		// hide recall to bwm trunk
						disabledValue = true;
						break;

				}

				if (enableValue) {
					mapToFilter.put(e.getKey(), e.getValue());
				}

				if (disabledValue) {
					mapToFilter.remove(e.getKey());
				}
			}
		}

		// Both maps are cleared first, so a shorter result leaves no stale overflow entries from
		// the last update.
		primaryMap.clear();
		primaryOverflowMap.clear();

		int MAX_PRIMARY_BTNS = 6;

		// Up to six entries become the primary map itself, the local map object. Past six, key
		// order decides: with entries keyed 1, 2, 3, 5, 6, 7, 9 and 10, keys 1, 2, 3, 5, 6 and 7
		// fill primaryMap, and 9 and 10 go to overflow.
		if (mapToFilter.size() <= MAX_PRIMARY_BTNS) {
			primaryMap = mapToFilter;

		} else {
			// Add the first MAX_PRIMARY_BTNS functionCodes in map to 
			// primaryMap, the rest to primaryOverflowMap
			for (Entry<Integer, Integer> e : mapToFilter.entrySet()) {

				if (primaryMap.size() < MAX_PRIMARY_BTNS) {
					primaryMap.put(e.getKey(), e.getValue());
				} else {
					primaryOverflowMap.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	// updates the secondary menu when call state or call changes
	public synchronized void updateSecondaryFunctions(Call currentCall,
			boolean secondCall) {
		TreeMap<Integer, Integer> mapToFilter;
		TreeMap<Integer, Integer> internalMap;
		boolean disabledValue;
		boolean enableValue;
		boolean isUcEnabled;

		// Works from availableMap, so entries arrive in availableIds order.
		mapToFilter = new TreeMap<Integer, Integer>(getAvailableFunctions());
		internalMap = new TreeMap<Integer, Integer>(getAvailableFunctions());

		//filter based on current call and call state
		if (currentCall == null) {
			return;
		}

		// Only video calls are filtered. For an audio call, every available function goes straight
		// to the split below, whatever the call or transfer state.
		if (currentCall.isVideo()) {
			if (currentCall.isConference()) {
				for (Entry<Integer, Integer> e : internalMap.entrySet()) {
					disabledValue = false;
					enableValue = false;

					// In a video conference, ids 3, 7, 9 and 10 are always removed, and ids 8 and
					// 11 are kept.
					switch (e.getValue()) {
						case 5 :		// att transfer - consult only
							enableValue = !secondCall;
							disabledValue = secondCall;
							break;
						case 6 :		// blind transfer - consult only
							if (secondCall && !currentCall.isFAC()) {
								enableValue = true;
							} else {
								disabledValue = true;
							}

							break;
						case 3 :		// video
							disabledValue = true;
							break;
						case 7 :
						case 9 :
						case 10 :
							disabledValue = true;
							break;
						case 8 :
						case 11 :
							enableValue = true;
							break;
						case 18 :
							// Id 18 is removed whenever isTabletSpecific is true. Otherwise it is
							// kept only if the controller reports the chat function.
							if (CallController.getInstance().isTabletSpecific()) {
								disabledValue = true;
							} else {

								if (CallController.getInstance().hasFunctionChat()) {
									enableValue = true;
								} else {
									disabledValue = true;
								}
							}

							break;

					}

					if (enableValue) {
						mapToFilter.put(e.getKey(), e.getValue());
					}

					if (disabledValue) {
						mapToFilter.remove(e.getKey());
					}
				}

			} else {

				isUcEnabled =
						CallController.getInstance().getUCConfiguration().isUcEnabled();

				for (Entry<Integer, Integer> e : internalMap.entrySet()) {
					disabledValue = false;
					enableValue = false;

					switch (e.getValue()) {
						case 12 :
							if (CallController.getInstance().isVideoEnabled()) {
								enableValue = true;
							} else {
								disabledValue = true;
							}

							break;
						case 18 :
							if (CallController.getInstance().isTabletSpecific()) {
								disabledValue = true;
							} else {

								if (CallController.getInstance().hasFunctionChat()) {
									enableValue = true;
								} else {
									disabledValue = true;
								}
							}

							break;
						case 5 :		// att transfer
							// Unlike the primary rules, a second call does not remove id 5 here;
							// only the talk-first flag does.
							if (currentCall.isTransferTalkFirst()) {
								disabledValue = true;
							} else {
								enableValue = true;
							}

							break;
						case 6 :		// blind transfer
							if (secondCall && (!currentCall.isFAC())) {
								enableValue = true;
							} else {
								disabledValue = true;
							}

							break;
						case 7 :		// xfer to bwm trunk
							if (CallController.getInstance().getUCConfiguration().isUvsEnabled() &&
									!currentCall.isFAC() && CallController.getInstance()
											.getSipCallManager()
											.isTransferSupported()) {
								enableValue = true;
							} else {
								disabledValue = true;
							}

							break;
						case 8 :		// hide recall button
							disabledValue = true;
							break;
						case 9 :		// do not disturb
							if (isUcEnabled && (!CallController.getInstance()
									.getSipCallManager()
									.isPrivacyEnabled())) {
								enableValue = true;
							} else {
								disabledValue = true;
							}

							break;
						case 10 :		// conference to bwm trunk
							if ((!currentCall.isTransferTalkFirst()) &&
									CallController.getInstance().getUCConfiguration().isUvsEnabled()) {

								if (secondCall) {
									disabledValue = true;
								} else {

									// Beyond the primary rule, id 10 also goes when UVS audio is
									// on but UVS video is off.
									if (CallController.getInstance().isUvsAudioEnabled() &&
											!CallController.getInstance().isUvsVideoEnabled()) {
										disabledValue = true;
									} else {
										enableValue = true;
									}
								}
							} else {
								disabledValue = true;
							}

							break;
						case 11 :		// hide recall to bwm trunk
							disabledValue = true;
							break;

					}

					if (enableValue) {
						mapToFilter.put(e.getKey(), e.getValue());
					}

					if (disabledValue) {
						mapToFilter.remove(e.getKey());
					}
				}
			}
		}

		secondaryMap.clear();
		secondaryOverflowMap.clear();

		int MAX_SECONDARY_ICONS = 5;	// does not include global

		// once function 13 is shown, the remaining functions go to the overflow map
		for (Entry<Integer, Integer> e : mapToFilter.entrySet()) {
			// Until id 13 is placed, entries fill secondaryMap up to five, and any further ones
			// land in neither map. From the entry after 13 on, all go to overflow. For an audio
			// call on the defaults, 18, 1, 0, 2 and 13 fill the five slots and the rest overflow.
			// If 13 is missing, overflow stays empty.
			if (!secondaryMap.containsValue(13)) {
				if (secondaryMap.size() < MAX_SECONDARY_ICONS) {
					secondaryMap.put(e.getKey(), e.getValue());
				}
			} else {
				secondaryOverflowMap.put(e.getKey(), e.getValue());
			}
		}
	}

	// updates the quaternary menu when call state or call changes
	public synchronized void updateQuaternaryFunctions(Call currentCall,
			boolean secondCall) {
		TreeMap<Integer, Integer> mapToFilter;
		TreeMap<Integer, Integer> internalMap;
		boolean disabledValue;
		boolean enableValue;
		boolean isUcEnabled;
		CallController callController;

		// Draws on tertiaryMap, so entries arrive in secondaryIds order.
		mapToFilter = new TreeMap<Integer, Integer>(getTertiaryFunctions());
		internalMap = new TreeMap<Integer, Integer>(getTertiaryFunctions());

		//filter based on current call and call state
		if (currentCall == null) {
			return;
		}

		callController = CallController.getInstance();
		if (currentCall.isConference()) {
			for (Entry<Integer, Integer> e : internalMap.entrySet()) {
				disabledValue = false;
				enableValue = false;

				switch (e.getValue()) {
					case 5 :		// att transfer - consult only
						enableValue = !secondCall;
						disabledValue = secondCall;
						break;
					case 6 :		// blind transfer - consult only
						if (secondCall && !currentCall.isFAC()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					// Ids 3 and 12 both need video enabled, but 3 needs a non-video call and 12 a
					// video call. So in a conference at most one of the two survives.
					case 3 :
						if (callController.isVideoEnabled() &&
								!currentCall.isVideo()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}
						break;
					case 8 :
					case 11 :
						enableValue = true;
						break;
					case 7 :
					case 9 :
					case 10 :
						disabledValue = true;
						break;
					case 12 :
						if (callController.isVideoEnabled() &&
								currentCall.isVideo()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}
						break;
				}

				if (enableValue) {
					mapToFilter.put(e.getKey(), e.getValue());
				}

				if (disabledValue) {
					mapToFilter.remove(e.getKey());
				}
			}

		} else {

			isUcEnabled =
					callController.getUCConfiguration().isUcEnabled();
			for (Entry<Integer, Integer> e : internalMap.entrySet()) {
				disabledValue = false;
				enableValue = false;

				switch (e.getValue()) {
					case 3 :		// video
						String myRoomNumber =
								callController.getMyRoomInfoData().getRoomNumber();

						// Id 3 is also removed for an outgoing call to the user's own room number
						// while UVS video is off. The room number is fetched on every pass through
						// this case.
						if (!callController.isVideoEnabled() ||
								currentCall.isVideo()) {
							disabledValue = true;
						} else if (currentCall.isOutgoing() &&
								currentCall.getOriginalDialedNumber().equals(myRoomNumber) &&
								!callController.isUvsVideoEnabled()) {
							disabledValue = true;
						} else {
							enableValue = true;
						}
						break;
					case 5 :		// att transfer
						if (currentCall.isTransferTalkFirst() || secondCall) {
							disabledValue = true;
						} else {
							enableValue = true;
						}

						break;
					case 6 :		// blind transfer
						if (secondCall && !currentCall.isFAC()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					case 7 :		// xfer to bwm trunk
						if (callController.getUCConfiguration().isUvsEnabled() &&
								!currentCall.isFAC() && callController
										.getSipCallManager()
										.isTransferSupported()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					case 8 :		// hide recall button
						disabledValue = true;
						break;
					case 9 :		// do not disturb
						if (isUcEnabled && (!callController
								.getSipCallManager()
								.isPrivacyEnabled())) {
							enableValue = true;
						} else {
							disabledValue = true;
						}

						break;
					case 10 :		// conference to bwm trunk
						if ((!currentCall.isTransferTalkFirst()) &&
								callController.getUCConfiguration().isUvsEnabled()) {

							if (secondCall) {
								disabledValue = true;
							} else {

								if (callController.isUvsAudioEnabled() &&
										!callController.isUvsVideoEnabled()) {
									disabledValue = true;
								} else {
									enableValue = true;
								}
							}
						} else {
							disabledValue = true;
						}

						break;
					case 11 :		// hide recall to bwm trunk
						disabledValue = true;
						break;
					case 12 :
						if (callController.isVideoEnabled() &&
								currentCall.isVideo()) {
							enableValue = true;
						} else {
							disabledValue = true;
						}
						break;

				}

				if (enableValue) {
					mapToFilter.put(e.getKey(), e.getValue());
				}

				if (disabledValue) {
					mapToFilter.remove(e.getKey());
				}
			}
		}

		quaternaryMap.clear();
		quaternaryOverflowMap.clear();

		int MAX_QUATERNARY_ICONS = 4;	// does not include global

		// Cap of four: with six surviving entries, the four lowest keys go to quaternaryMap and
		// the other two to overflow. Unlike the secondary split, no entry is left out of both
		// maps.
		for (Entry<Integer, Integer> e : mapToFilter.entrySet()) {
			if (quaternaryMap.size() < MAX_QUATERNARY_ICONS) {
				quaternaryMap.put(e.getKey(), e.getValue());
			}
			else {
				quaternaryOverflowMap.put(e.getKey(), e.getValue());
			}
		}
	}
}
