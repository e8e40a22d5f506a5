/*
 * Builds a lookup from PageId ordinals to the case numbers 1 through 60. The static initializer
 * fills it once, when the class is first initialized, so every reader sees it complete. Each of
 * the 60 assignments is wrapped on its own. A constant missing from the PageId loaded at run time
 * therefore only leaves its own slot at 0 and does not stop initialization. The numbers follow the
 * order of the statements below, not PageId's declaration order, so a slot's value and its ordinal
 * need not match.
 */
package cn.torromex.appscomm.pedometer.view.nav;

import cn.torromex.appscomm.pedometer.util.PageId;

// Maps each Page constant's ordinal to the case index used by switches over Page
class PageOrdinalMap {
	/**
	 * The array length follows PageId.values().length, so every ordinal present at run time has a
	 * slot, even for constants added later. Slots not set below stay 0. Because case indices start
	 * at 1, a 0 means the constant has no case here, and a switch reading it goes to its default
	 * branch.
	 */
	static final int[] CASE_INDEX = new int[PageId.values().length];

	static {
		// Resolving a constant that the run-time PageId lacks throws NoSuchFieldError. Catching it
		// here keeps that slot at 0 and lets the following entries still be written.
		try {
			// WELCOME takes case 1. The stored value is the case number, not the ordinal, so if
			// WELCOME's ordinal were 0, CASE_INDEX[0] would hold 1.
			CASE_INDEX[PageId.WELCOME.ordinal()] = 1;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY.ordinal()] = 2;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_SHARE.ordinal()] = 3;
		} catch (NoSuchFieldError e1) {}
		try {
			// The day-range detail pages take 4 to 8 in a row: steps, distance, sport time,
			// calories, then heart rate.
			CASE_INDEX[PageId.ACTIVITY_DETAIL_STEP_DAY.ordinal()] = 4;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_DISTANCE_DAY.ordinal()] = 5;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_SPORTTIME_DAY.ordinal()] = 6;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_CALORIES_DAY.ordinal()] = 7;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_HEART_RATE_DAY.ordinal()] = 8;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_STEP_WEEK.ordinal()] = 9;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_DISTANCE_WEEK.ordinal()] = 10;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_SPORTTIME_WEEK.ordinal()] = 11;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_CALORIES_WEEK.ordinal()] = 12;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_HEART_RATE_WEEK.ordinal()] = 13;
		} catch (NoSuchFieldError e1) {}
		try {
			// Sleep closes the week group at 14, so the week group has six entries while the day
			// group before it has five.
			CASE_INDEX[PageId.ACTIVITY_DETAIL_SLEEP_WEEK.ordinal()] = 14;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_STEP_MONTH.ordinal()] = 15;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_DISTANCE_MONTH.ordinal()] = 16;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_SPORTTIME_MONTH.ordinal()] = 17;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_CALORIES_MONTH.ordinal()] = 18;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_HEART_RATE_MONTH.ordinal()] = 19;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_SLEEP_MONTH.ordinal()] = 20;
		} catch (NoSuchFieldError e1) {}
		try {
			// The day sleep page is numbered 21, after the whole month group, so a case number
			// alone does not tell which range a page belongs to.
			CASE_INDEX[PageId.ACTIVITY_DETAIL_SLEEP_DAY.ordinal()] = 21;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_START_SLEEP.ordinal()] = 22;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.ACTIVITY_DETAIL_ADD_SLEEP.ordinal()] = 23;
		} catch (NoSuchFieldError e1) {}
		try {
			// LOGIN starts the account pages at 24, directly after ACTIVITY_DETAIL_ADD_SLEEP at
			// 23.
			CASE_INDEX[PageId.LOGIN.ordinal()] = 24;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.LOGIN_FORGOT_PASSWORD.ordinal()] = 25;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.REGISTER.ordinal()] = 26;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.GOAL.ordinal()] = 27;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.PAY.ordinal()] = 28;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.REMINDER.ordinal()] = 29;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.REMINDER_ADD_CHG.ordinal()] = 30;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING.ordinal()] = 31;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_DFU_UPDATING.ordinal()] = 32;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_DFU_RESULT.ordinal()] = 33;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_MY_PROFILE.ordinal()] = 34;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_MY_PROFILE_NEW_PASSWORD.ordinal()] = 35;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_HEART_RATE.ordinal()] = 36;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_NOTIFICATIONS.ordinal()] = 37;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_NOTIFICATIONS_VIBRATION.ordinal()] = 38;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_WATCH_FACES.ordinal()] = 39;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CAMERA_BACK.ordinal()] = 40;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CAMERA_FRONT.ordinal()] = 41;
		} catch (NoSuchFieldError e1) {}
		try {
			// The advanced-settings page and its three sub-pages take 42 to 45, so the parent
			// comes directly before its children in the numbering.
			CASE_INDEX[PageId.SETTING_ADVANCED_SETTINGS.ordinal()] = 42;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_ADVANCED_SETTINGS_INACTIVITY_ALERT.ordinal()] = 43;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_ADVANCED_SETTINGS_PRESET_SLEEP.ordinal()] = 44;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_ADVANCED_SETTINGS_CALORIES_TYPE.ordinal()] = 45;
		} catch (NoSuchFieldError e1) {}
		try {
			// The connect pages take the unbroken run 46 to 53. A switch that matches them by case
			// number depends on these values staying distinct from every other entry.
			CASE_INDEX[PageId.SETTING_CONNECT_BIND_UNBIND.ordinal()] = 46;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CONNECT_START_TIP.ordinal()] = 47;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CONNECT_SETUP_TIP.ordinal()] = 48;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CONNECT_OPEN_BLUETOOTH_TIP.ordinal()] = 49;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CONNECT_LIGHT_DEVICE_TIP.ordinal()] = 50;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CONNECT_FIND_DEVICE.ordinal()] = 51;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CONNECT_PAIR.ordinal()] = 52;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_CONNECT_PAIR_RESULT.ordinal()] = 53;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_RESET.ordinal()] = 54;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_HELP.ordinal()] = 55;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_HELP_FIX_TYPE.ordinal()] = 56;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_HELP_FIX_TYPE_HOME_PAGE.ordinal()] = 57;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_HELP_FIX_TYPE_HOME_PAGE_FIX_SN.ordinal()] = 58;
		} catch (NoSuchFieldError e1) {}
		try {
			CASE_INDEX[PageId.SETTING_HELP_FIX_TYPE_OTA.ordinal()] = 59;
		} catch (NoSuchFieldError e1) {}
		try {
			// SETTING_ABOUT_US takes 60, the highest value. Each value from 1 to 60 is used once;
			// if two constants shared a value, a switch over this table would send both to the
			// same branch.
			CASE_INDEX[PageId.SETTING_ABOUT_US.ordinal()] = 60;
		} catch (NoSuchFieldError e1) {}
	}
}
