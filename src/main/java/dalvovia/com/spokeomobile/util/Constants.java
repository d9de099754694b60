/*
 * Holds shared enums and static defaults: link kinds, relation kinds, preference keys, a filter
 * mode and three mutable settings. RelationType and PrefKey override toString to return a stored
 * label instead of the constant's name. For RelationType the label equals the name. For PrefKey it
 * often differs in case or wording.
 */
package dalvovia.com.spokeomobile.util;

public class Constants {

	public enum LinkType {
        Message, Url
    }
	
	/**
	 * Each label spells its constant exactly, so toString returns the same text as name().
	 */
	public enum RelationType {
		Friend("Friend"),
		Resident("Resident"),
		SexOffender("SexOffender");
		
		private final String label;
		
		RelationType(String s) {
			label = s;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * toString returns the label, not the constant name. For example, HasNotSyncedPersonId gives
	 * "hassyncedpersonidentifier" and FCRARequired gives "userhasnotdonefcra". Renaming a constant
	 * leaves the string unchanged, but editing a label changes it.
	 */
	public enum PrefKey {
    	UnknownCalls("unknowncallspreference"),
        ReceiveUpdates("receiveupdatespreference"),
        WifiOnly("wifionlypreference"),
    	None("none"),
        Username("username"),
        Password("password"),
        UserId("userid"),
        LastLogin("lastLogin"),
        FirstTime("firsttime"),
        BlockAllTelemarketers("blockalltelemarketers"),
        ShowBlockAllTelemarketersFirstTime("showblockalltelemarketersfirsttime"),
        FirstTimeAddressBookImport("firstimeaddressbookimport"),
        FirstTimeCallLogImport("firsttimecalllogimport"),
        HasNotSyncedPersonId("hassyncedpersonidentifier"),
        LastUpdateTime("lastupdatetime"),
        FreeUser("freeuser"),
        GUID("GUID"),
        UpdatesLogCount("updateslogcount"),
        ImportContactsTaskedCalled("importContactsTaskedCalled"),
        SessionID("sessionid"),
        UserHasNotSubmittedFeedback("userHasNotSubmittedFeedback"),
        RatingPopupRequestAttempts("userRatingIncompleteRound"),
        LastBlockedPhoneNumbersUpdatedAt("lastblockedphonenumberupdatedat"),
        UserHasViewedProfile("userViewedProfile"),
        InstallReferrer("installreferrer"),
        UserHasNotRatedApp("userhasnotratedapp"),
        FCRARequired("userhasnotdonefcra"),
        GetFCRAOptionsFailed("errorloadingfcraoptions"),
        FCRAViolated("userviolatedfcra"),
        BlockedPhoneList("blockphoneslist"),
        TelemarketerPhoneList("telemarketerphoneslist"),
        SFMCOptedIn("sfmcoptedin"),
        ContactsUpdatesOnly("contactsupdatesonly"),
        LastClippedSearch("lastclippedsearch");

        private final String label;
    	
        PrefKey (String label) {
    		this.label = label;
    	}

    	@Override
    	public String toString() {
    		return label;
    	}


    }
	
	/**
	 * These statics are not final, so any code can change them at runtime. blockedListRefreshDays
	 * starts at one day.
	 */
	public static boolean debugLogging = true; 
	public static int blockedListRefreshDays = 1;
	public static String thirdPartyLabel = "thirdParty";

    public enum FilterMode {
        FilterBlockedContacts,
        FilterTelemarketers,
        NoFilter
    }

}
