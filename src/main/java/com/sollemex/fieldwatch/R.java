package com.sollemex.fieldwatch;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {}

    public static final class attr {
        public static int fieldWatchPrimaryButtonStyle = 0x7f030210;
        public static int fieldWatchTextButtonStyle = 0x7f030211;

        private attr() {}
    }

    public static final class bool {
        public static int lightSystemBars = 0x7f040002;

        private bool() {}
    }

    public static final class color {
        public static int background = 0x7f05001D;
        public static int border = 0x7f050022;
        public static int colorAccent = 0x7f050031;
        public static int colorPrimary = 0x7f050032;
        public static int colorPrimaryDark = 0x7f050033;
        public static int disguiseBackgroundDark = 0x7f05005E;
        public static int disguiseBackgroundLight = 0x7f05005F;
        public static int errorRed = 0x7f050060;
        public static int field_control_tint = 0x7f050063;
        public static int goodGreen = 0x7f050066;
        public static int ic_launcher_background = 0x7f050069;
        public static int nav_item_tint = 0x7f0503B2;
        public static int onError = 0x7f0503B5;
        public static int onPrimary = 0x7f0503B6;
        public static int onPrimaryContainer = 0x7f0503B7;
        public static int onSecondaryContainer = 0x7f0503B8;
        public static int onSurface = 0x7f0503B9;
        public static int onSurfaceDim = 0x7f0503BA;
        public static int outlineVariant = 0x7f0503BB;
        public static int overdueBackground = 0x7f0503BC;
        public static int secondaryContainer = 0x7f0503C7;
        public static int surface = 0x7f0503CC;
        public static int surfaceContainer = 0x7f0503CD;
        public static int surfaceContainerHigh = 0x7f0503CE;
        public static int warningAmber = 0x7f0503D7;
        public static int warningContainer = 0x7f0503D8;

        private color() {}
    }

    public static final class drawable {
        public static int bg_entry = 0x7f070079;
        public static int ic_launcher_calc_foreground = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int ic_launcher_logs_foreground = 0x7f070095;
        public static int ic_nav_home = 0x7f07009E;
        public static int ic_nav_notes = 0x7f07009F;
        public static int ic_nav_resources = 0x7f0700A0;
        public static int ic_nav_sweep = 0x7f0700A1;

        private drawable() {}
    }

    public static final class id {
        public static int accessEventListContainer = 0x7f080010;
        public static int accessLogPanel = 0x7f080011;
        public static int afterIncidentContainer = 0x7f08004B;
        public static int appDisguiseButton = 0x7f080055;
        public static int auditAccessibilityStatusText = 0x7f080059;
        public static int auditAdbStatusText = 0x7f08005A;
        public static int auditCellularDetailText = 0x7f08005B;
        public static int auditCellularStatusText = 0x7f08005C;
        public static int auditPanel = 0x7f08005D;
        public static int auditVpnStatusText = 0x7f08005E;
        public static int backupButton = 0x7f080067;
        public static int bleClearButton = 0x7f08006E;
        public static int bleDeviceListContainer = 0x7f08006F;
        public static int bleFilterToggleButton = 0x7f080070;
        public static int blePanel = 0x7f080071;
        public static int bleSaveSessionButton = 0x7f080072;
        public static int bleScanToggleButton = 0x7f080073;
        public static int bleStatusText = 0x7f080074;
        public static int bottomNav = 0x7f080077;
        public static int cadencePanel = 0x7f08007E;
        public static int deviceHeader = 0x7f0800B0;
        public static int deviceMeta = 0x7f0800B1;
        public static int entryDeleteButton = 0x7f0800D2;
        public static int entryDetail = 0x7f0800D3;
        public static int entryLabel = 0x7f0800D4;
        public static int entryUseButton = 0x7f0800D5;
        public static int eventLabel = 0x7f0800D7;
        public static int eventTimestamp = 0x7f0800D8;
        public static int flagButton = 0x7f0800E7;
        public static int followUpOnlyCheck = 0x7f0800EA;
        public static int homeContainer = 0x7f0800FE;
        public static int homePanel = 0x7f0800FF;
        public static int incidentCancelEditButton = 0x7f08010A;
        public static int incidentDateInput = 0x7f08010B;
        public static int incidentDescInput = 0x7f08010C;
        public static int incidentEvidenceInput = 0x7f08010D;
        public static int incidentFilterSpinner = 0x7f08010E;
        public static int incidentFormTitle = 0x7f08010F;
        public static int incidentHandleInput = 0x7f080110;
        public static int incidentListContainer = 0x7f080111;
        public static int incidentPlatformInput = 0x7f080112;
        public static int incidentSaveButton = 0x7f080113;
        public static int incidentSearchInput = 0x7f080114;
        public static int incidentsPanel = 0x7f080115;
        public static int itemLabel = 0x7f08011D;
        public static int itemMeta = 0x7f08011E;
        public static int labelInput = 0x7f080122;
        public static int legacyButton = 0x7f080128;
        public static int liveViewBand = 0x7f08012E;
        public static int liveViewLabel = 0x7f08012F;
        public static int liveViewMinMax = 0x7f080130;
        public static int liveViewPayload = 0x7f080131;
        public static int liveViewRssi = 0x7f080132;
        public static int liveViewSeenCount = 0x7f080133;
        public static int liveViewTimestamps = 0x7f080134;
        public static int lockButton = 0x7f080135;
        public static int lockProgress = 0x7f080136;
        public static int markDoneButton = 0x7f080138;
        public static int monthlyContainer = 0x7f08015C;
        public static int netClearButton = 0x7f080183;
        public static int netDeviceListContainer = 0x7f080184;
        public static int netPanel = 0x7f080185;
        public static int netScanToggleButton = 0x7f080186;
        public static int netStatusText = 0x7f080187;
        public static int notesQuickNoteButton = 0x7f080190;
        public static int phoneLockButton = 0x7f0801B8;
        public static int qrExportImage = 0x7f0801C0;
        public static int quarterlyContainer = 0x7f0801C1;
        public static int quickHandleInput = 0x7f0801C2;
        public static int quickNoteInput = 0x7f0801C3;
        public static int restoreButton = 0x7f0801C8;
        public static int rowDeleteButton = 0x7f0801D0;
        public static int rowDescription = 0x7f0801D1;
        public static int rowEditButton = 0x7f0801D2;
        public static int rowEvidence = 0x7f0801D3;
        public static int rowHeader = 0x7f0801D4;
        public static int rowQrButton = 0x7f0801D5;
        public static int runAuditButton = 0x7f0801D7;
        public static int safeStartBufferInput = 0x7f0801D8;
        public static int safeStartCalculateButton = 0x7f0801D9;
        public static int safeStartDepartureInput = 0x7f0801DA;
        public static int safeStartEntryListContainer = 0x7f0801DB;
        public static int safeStartLabelInput = 0x7f0801DC;
        public static int safeStartPanel = 0x7f0801DD;
        public static int safeStartResultText = 0x7f0801DE;
        public static int safeStartSaveButton = 0x7f0801DF;
        public static int safeStartSessionLengthInput = 0x7f0801E0;
        public static int screenSubtitle = 0x7f0801E6;
        public static int screenTitle = 0x7f0801E7;
        public static int sessionLabelInput = 0x7f0801FA;
        public static int stateDescription = 0x7f08021B;
        public static int sweepContainer = 0x7f080223;
        public static int sweepPanel = 0x7f080224;
        public static int tabHomeButton = 0x7f080225;
        public static int tabIncidentsButton = 0x7f080226;
        public static int tabResourcesButton = 0x7f080228;
        public static int tabSweepButton = 0x7f080229;
        public static int toolsButton = 0x7f08024E;
        public static int unlockButton = 0x7f080261;
        public static int unlockError = 0x7f080262;
        public static int unlockPassInput = 0x7f080263;
        public static int vaultOptionsButton = 0x7f080266;
        public static int weeklyContainer = 0x7f080272;

        private id() {}
    }

    public static final class layout {
        public static int activity_lock = 0x7f0B001C;
        public static int activity_main = 0x7f0B001D;
        public static int dialog_ble_label = 0x7f0B002E;
        public static int dialog_ble_live_view = 0x7f0B002F;
        public static int dialog_ble_save_session = 0x7f0B0030;
        public static int dialog_net_label = 0x7f0B0031;
        public static int dialog_qr_export = 0x7f0B0032;
        public static int dialog_quick_capture = 0x7f0B0033;
        public static int dialog_safe_start_label = 0x7f0B0034;
        public static int item_access_event = 0x7f0B0037;
        public static int item_ble_device = 0x7f0B0038;
        public static int item_cadence_entry = 0x7f0B0039;
        public static int item_incident_row = 0x7f0B003A;
        public static int item_net_device = 0x7f0B003B;
        public static int item_safe_start_entry = 0x7f0B003C;

        private layout() {}
    }

    public static final class menu {
        public static int nav_main = 0x7f0D0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0E0000;
        public static int ic_launcher_calc = 0x7f0E0001;
        public static int ic_launcher_calc_round = 0x7f0E0002;
        public static int ic_launcher_logs = 0x7f0E0003;
        public static int ic_launcher_logs_round = 0x7f0E0004;
        public static int ic_launcher_round = 0x7f0E0005;

        private mipmap() {}
    }

    public static final class raw {
        public static int third_party_notices = 0x7f100000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001C;
        public static int app_name_disguise_calc = 0x7f11001D;
        public static int app_name_disguise_logs = 0x7f11001E;
        public static int link_check_cleaned = 0x7f11003E;
        public static int link_check_cleaned_note = 0x7f11003F;
        public static int link_check_copied = 0x7f110040;
        public static int link_check_copy_cleaned = 0x7f110041;
        public static int link_check_label = 0x7f110042;
        public static int link_check_none = 0x7f110043;
        public static int link_check_nothing_opened = 0x7f110044;
        public static int link_check_original = 0x7f110045;
        public static int link_check_really_goes_to = 0x7f110046;
        public static int link_check_title = 0x7f110047;
        public static int sweep_about_label = 0x7f1100CC;
        public static int sweep_audit_app_label = 0x7f1100CD;
        public static int sweep_audit_button = 0x7f1100CE;
        public static int sweep_audit_current_profile = 0x7f1100CF;
        public static int sweep_audit_failed = 0x7f1100D0;
        public static int sweep_audit_incomplete = 0x7f1100D1;
        public static int sweep_audit_installed = 0x7f1100D2;
        public static int sweep_audit_reading = 0x7f1100D3;
        public static int sweep_audit_report = 0x7f1100D4;
        public static int sweep_audit_summary = 0x7f1100D5;
        public static int sweep_away_intro = 0x7f1100D6;
        public static int sweep_away_no_notifications = 0x7f1100D7;
        public static int sweep_away_not_started = 0x7f1100D8;
        public static int sweep_away_start = 0x7f1100D9;
        public static int sweep_away_start_failed = 0x7f1100DA;
        public static int sweep_away_stop = 0x7f1100DB;
        public static int sweep_away_title = 0x7f1100DC;
        public static int sweep_away_watch_running = 0x7f1100DD;
        public static int sweep_baseline_access_added = 0x7f1100DE;
        public static int sweep_baseline_access_removed = 0x7f1100DF;
        public static int sweep_baseline_app_added = 0x7f1100E0;
        public static int sweep_baseline_app_reinstalled = 0x7f1100E1;
        public static int sweep_baseline_app_removed = 0x7f1100E2;
        public static int sweep_baseline_date = 0x7f1100E3;
        public static int sweep_baseline_failed = 0x7f1100E4;
        public static int sweep_baseline_missing = 0x7f1100E5;
        public static int sweep_baseline_no_change = 0x7f1100E6;
        public static int sweep_baseline_saved = 0x7f1100E7;
        public static int sweep_before_after = 0x7f1100E8;
        public static int sweep_bluetooth_matches = 0x7f1100E9;
        public static int sweep_bluetooth_no_matches = 0x7f1100EA;
        public static int sweep_bluetooth_not_run = 0x7f1100EB;
        public static int sweep_caveat_short = 0x7f1100EC;
        public static int sweep_check_failed = 0x7f1100ED;
        public static int sweep_check_phone = 0x7f1100EE;
        public static int sweep_checking_phone = 0x7f1100EF;
        public static int sweep_checklist_change = 0x7f1100F0;
        public static int sweep_checklist_title = 0x7f1100F1;
        public static int sweep_choose_checklist = 0x7f1100F2;
        public static int sweep_choose_scenario = 0x7f1100F3;
        public static int sweep_close = 0x7f1100F4;
        public static int sweep_compare_baseline = 0x7f1100F5;
        public static int sweep_details_label = 0x7f1100F6;
        public static int sweep_finding_action = 0x7f1100F7;
        public static int sweep_finding_note = 0x7f1100F8;
        public static int sweep_finding_review = 0x7f1100F9;
        public static int sweep_finding_unknown = 0x7f1100FA;
        public static int sweep_findings_expected = 0x7f1100FB;
        public static int sweep_findings_summary = 0x7f1100FC;
        public static int sweep_intro = 0x7f1100FD;
        public static int sweep_journal_discard = 0x7f1100FE;
        public static int sweep_journal_discard_confirm = 0x7f1100FF;
        public static int sweep_journal_discard_message = 0x7f110100;
        public static int sweep_journal_discard_title = 0x7f110101;
        public static int sweep_journal_retry = 0x7f110102;
        public static int sweep_journal_retry_failed = 0x7f110103;
        public static int sweep_journal_retry_result = 0x7f110104;
        public static int sweep_journal_unreadable = 0x7f110105;
        public static int sweep_known_confirm = 0x7f110106;
        public static int sweep_known_failed = 0x7f110107;
        public static int sweep_known_forget = 0x7f110108;
        public static int sweep_known_forget_confirm = 0x7f110109;
        public static int sweep_known_forget_message = 0x7f11010A;
        public static int sweep_known_forget_title = 0x7f11010B;
        public static int sweep_known_manage = 0x7f11010C;
        public static int sweep_known_manage_title = 0x7f11010D;
        public static int sweep_known_mark = 0x7f11010E;
        public static int sweep_known_message = 0x7f11010F;
        public static int sweep_known_none = 0x7f110110;
        public static int sweep_known_remove = 0x7f110111;
        public static int sweep_known_title = 0x7f110112;
        public static int sweep_lens_camera_error = 0x7f110113;
        public static int sweep_lens_content_description = 0x7f110114;
        public static int sweep_lens_front = 0x7f110115;
        public static int sweep_lens_intro = 0x7f110116;
        public static int sweep_lens_needs_camera = 0x7f110117;
        public static int sweep_lens_no_front = 0x7f110118;
        public static int sweep_lens_no_rear = 0x7f110119;
        public static int sweep_lens_open_failed = 0x7f11011A;
        public static int sweep_lens_preview_failed = 0x7f11011B;
        public static int sweep_lens_preview_failed_detail = 0x7f11011C;
        public static int sweep_lens_preview_stopped = 0x7f11011D;
        public static int sweep_lens_rear = 0x7f11011E;
        public static int sweep_lens_stop = 0x7f11011F;
        public static int sweep_lens_title = 0x7f110120;
        public static int sweep_lens_used = 0x7f110121;
        public static int sweep_limits_label = 0x7f110122;
        public static int sweep_limits_none_yet = 0x7f110123;
        public static int sweep_link_button = 0x7f110124;
        public static int sweep_link_check = 0x7f110125;
        public static int sweep_link_cleaned = 0x7f110126;
        public static int sweep_link_hint = 0x7f110127;
        public static int sweep_link_result_with_host = 0x7f110128;
        public static int sweep_link_result_without_host = 0x7f110129;
        public static int sweep_link_title = 0x7f11012A;
        public static int sweep_magnetic_baseline = 0x7f11012B;
        public static int sweep_magnetic_calibrating = 0x7f11012C;
        public static int sweep_magnetic_change = 0x7f11012D;
        public static int sweep_magnetic_failed = 0x7f11012E;
        public static int sweep_magnetic_intro = 0x7f11012F;
        public static int sweep_magnetic_start = 0x7f110130;
        public static int sweep_magnetic_stop = 0x7f110131;
        public static int sweep_magnetic_strong = 0x7f110132;
        public static int sweep_magnetic_title = 0x7f110133;
        public static int sweep_magnetic_unavailable = 0x7f110134;
        public static int sweep_manual_intro = 0x7f110135;
        public static int sweep_manual_title = 0x7f110136;
        public static int sweep_network_matches = 0x7f110137;
        public static int sweep_network_no_matches = 0x7f110138;
        public static int sweep_network_not_run = 0x7f110139;
        public static int sweep_network_title = 0x7f11013A;
        public static int sweep_notes_hint = 0x7f11013B;
        public static int sweep_numbered_step = 0x7f11013C;
        public static int sweep_open_app_info = 0x7f11013D;
        public static int sweep_open_bluetooth = 0x7f11013E;
        public static int sweep_open_network = 0x7f11013F;
        public static int sweep_open_setting = 0x7f110140;
        public static int sweep_open_setting_failed = 0x7f110141;
        public static int sweep_open_setting_note = 0x7f110142;
        public static int sweep_phone_intro = 0x7f110143;
        public static int sweep_phone_title = 0x7f110144;
        public static int sweep_place_hint = 0x7f110145;
        public static int sweep_protocols_button = 0x7f110146;
        public static int sweep_protocols_title = 0x7f110147;
        public static int sweep_qr_about = 0x7f110148;
        public static int sweep_qr_button = 0x7f110149;
        public static int sweep_qr_intro = 0x7f11014A;
        public static int sweep_qr_link_check = 0x7f11014B;
        public static int sweep_qr_payload = 0x7f11014C;
        public static int sweep_qr_scan_again = 0x7f11014D;
        public static int sweep_qr_stop = 0x7f11014E;
        public static int sweep_qr_title = 0x7f11014F;
        public static int sweep_qr_used = 0x7f110150;
        public static int sweep_read_card = 0x7f110151;
        public static int sweep_recheck_phone = 0x7f110152;
        public static int sweep_save_baseline = 0x7f110153;
        public static int sweep_save_button = 0x7f110154;
        public static int sweep_save_empty = 0x7f110155;
        public static int sweep_save_failed = 0x7f110156;
        public static int sweep_save_intro = 0x7f110157;
        public static int sweep_save_section = 0x7f110158;
        public static int sweep_saved = 0x7f110159;
        public static int sweep_scan_summary = 0x7f11015A;
        public static int sweep_scenario_current = 0x7f11015B;
        public static int sweep_sighting_button = 0x7f11015C;
        public static int sweep_sighting_empty_detail = 0x7f11015D;
        public static int sweep_sighting_failed = 0x7f11015E;
        public static int sweep_sighting_first = 0x7f11015F;
        public static int sweep_sighting_missing_description = 0x7f110160;
        public static int sweep_sighting_repeat = 0x7f110161;
        public static int sweep_sighting_title = 0x7f110162;
        public static int sweep_sighting_where = 0x7f110163;
        public static int sweep_sighting_who = 0x7f110164;
        public static int sweep_sightings_copied = 0x7f110165;
        public static int sweep_sightings_copy = 0x7f110166;
        public static int sweep_sightings_none = 0x7f110167;
        public static int sweep_sightings_so_far = 0x7f110168;
        public static int sweep_sightings_title = 0x7f110169;
        public static int sweep_sound_cancelled = 0x7f11016A;
        public static int sweep_sound_intro = 0x7f11016B;
        public static int sweep_sound_listening = 0x7f11016C;
        public static int sweep_sound_needs_mic = 0x7f11016D;
        public static int sweep_sound_report = 0x7f11016E;
        public static int sweep_sound_start = 0x7f11016F;
        public static int sweep_sound_stop = 0x7f110170;
        public static int sweep_sound_title = 0x7f110171;
        public static int sweep_step_heading = 0x7f110172;
        public static int sweep_title = 0x7f110173;
        public static int sweep_torch_in_use = 0x7f110174;
        public static int sweep_torch_off = 0x7f110175;
        public static int sweep_torch_on = 0x7f110176;
        public static int sweep_torch_unavailable = 0x7f110177;
        public static int sweep_trackers_title = 0x7f110178;
        public static int sweep_trust_button = 0x7f110179;
        public static int sweep_trust_confirm = 0x7f11017A;
        public static int sweep_trust_failed = 0x7f11017B;
        public static int sweep_trust_forget = 0x7f11017C;
        public static int sweep_trust_forget_message = 0x7f11017D;
        public static int sweep_trust_forget_title = 0x7f11017E;
        public static int sweep_trust_message = 0x7f11017F;
        public static int sweep_trust_saved = 0x7f110180;
        public static int sweep_trust_title = 0x7f110181;
        public static int sweep_unlock_about = 0x7f110182;
        public static int sweep_unlock_add_explanation = 0x7f110183;
        public static int sweep_unlock_failed = 0x7f110184;
        public static int sweep_unlock_intro = 0x7f110185;
        public static int sweep_unlock_not_saved = 0x7f110186;
        public static int sweep_unlock_off = 0x7f110187;
        public static int sweep_unlock_off_confirm = 0x7f110188;
        public static int sweep_unlock_off_message = 0x7f110189;
        public static int sweep_unlock_off_title = 0x7f11018A;
        public static int sweep_unlock_on = 0x7f11018B;
        public static int sweep_unlock_status_off = 0x7f11018C;
        public static int sweep_unlock_status_on = 0x7f11018D;
        public static int sweep_venue_acceptable = 0x7f11018E;
        public static int sweep_venue_button = 0x7f11018F;
        public static int sweep_venue_caution = 0x7f110190;
        public static int sweep_venue_decline = 0x7f110191;
        public static int sweep_venue_impact = 0x7f110192;
        public static int sweep_venue_report = 0x7f110193;
        public static int sweep_venue_result = 0x7f110194;
        public static int sweep_venue_score = 0x7f110195;
        public static int sweep_venue_threat = 0x7f110196;
        public static int sweep_venue_title = 0x7f110197;
        public static int sweep_venue_vulnerability = 0x7f110198;
        public static int sweep_watch_all_devices = 0x7f110199;
        public static int sweep_watch_away_running = 0x7f11019A;
        public static int sweep_watch_battery_hint = 0x7f11019B;
        public static int sweep_watch_intro = 0x7f11019C;
        public static int sweep_watch_no_notifications = 0x7f11019D;
        public static int sweep_watch_not_started = 0x7f11019E;
        public static int sweep_watch_permissions_needed = 0x7f11019F;
        public static int sweep_watch_refresh = 0x7f1101A0;
        public static int sweep_watch_start = 0x7f1101A1;
        public static int sweep_watch_start_failed = 0x7f1101A2;
        public static int sweep_watch_stop = 0x7f1101A3;
        public static int sweep_watch_title = 0x7f1101A4;
        public static int sweep_wifi_button = 0x7f1101A5;
        public static int sweep_wifi_failed = 0x7f1101A6;
        public static int sweep_wifi_listening = 0x7f1101A7;
        public static int sweep_wifi_matches = 0x7f1101A8;
        public static int sweep_wifi_no_matches = 0x7f1101A9;
        public static int sweep_wifi_no_results = 0x7f1101AA;
        public static int sweep_wifi_off = 0x7f1101AB;
        public static int sweep_wifi_precise_location = 0x7f1101AC;
        public static int sweep_wifi_report = 0x7f1101AD;
        public static int unlock_admin_description = 0x7f1101AE;
        public static int unlock_admin_label = 0x7f1101AF;
        public static int watch_alarm_failed = 0x7f1101B0;
        public static int watch_alert_detail = 0x7f1101B1;
        public static int watch_alert_text = 0x7f1101B2;
        public static int watch_away_channel = 0x7f1101B3;
        public static int watch_away_running = 0x7f1101B4;
        public static int watch_away_text = 0x7f1101B5;
        public static int watch_bluetooth_off = 0x7f1101B6;
        public static int watch_bluetooth_permission_or_off = 0x7f1101B7;
        public static int watch_bluetooth_unavailable = 0x7f1101B8;
        public static int watch_ended_by_system = 0x7f1101B9;
        public static int watch_findings = 0x7f1101BA;
        public static int watch_journal_not_saved = 0x7f1101BB;
        public static int watch_journal_unavailable = 0x7f1101BC;
        public static int watch_ongoing_text = 0x7f1101BD;
        public static int watch_review_needed = 0x7f1101BE;
        public static int watch_running = 0x7f1101BF;
        public static int watch_scan_failed = 0x7f1101C0;
        public static int watch_start_failed = 0x7f1101C1;
        public static int watch_stop = 0x7f1101C2;
        public static int watch_tracker_format = 0x7f1101C3;
        public static int watch_tracker_moved = 0x7f1101C4;
        public static int watch_tracker_near = 0x7f1101C5;
        public static int watch_unrecognized_device = 0x7f1101C6;

        private string() {}
    }

    public static final class style {
        public static int FieldWatch_DialogBody = 0x7f12012E;
        public static int FieldWatch_DialogTitle = 0x7f12012F;
        public static int SectionHeader = 0x7f120174;
        public static int TextAppearance_FieldWatch_Body = 0x7f12023E;
        public static int TextAppearance_FieldWatch_Heading = 0x7f12023F;
        public static int TextAppearance_FieldWatch_Label = 0x7f120240;
        public static int TextAppearance_FieldWatch_NavLabel = 0x7f120241;
        public static int TextAppearance_FieldWatch_NavLabel_Active = 0x7f120242;
        public static int TextAppearance_FieldWatch_Title = 0x7f120243;
        public static int ThemeOverlay_FieldWatch_Dialog = 0x7f120366;
        public static int Theme_FieldWatch = 0x7f1202B6;
        public static int Theme_FieldWatch_PlatformDialog = 0x7f1202B7;
        public static int Widget_FieldWatch_BottomNavigation = 0x7f120453;
        public static int Widget_FieldWatch_Button = 0x7f120454;
        public static int Widget_FieldWatch_Button_Primary = 0x7f120455;
        public static int Widget_FieldWatch_Button_Text = 0x7f120456;
        public static int Widget_FieldWatch_CheckBox = 0x7f120457;
        public static int Widget_FieldWatch_Chip = 0x7f120458;
        public static int Widget_FieldWatch_DatePicker = 0x7f120459;
        public static int Widget_FieldWatch_EditText = 0x7f12045A;
        public static int Widget_FieldWatch_NavIndicator = 0x7f12045B;
        public static int Widget_FieldWatch_Spinner = 0x7f12045C;
        public static int Widget_FieldWatch_TextView = 0x7f12045D;
        public static int Widget_FieldWatch_TimePicker = 0x7f12045E;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int share_paths = 0x7f140007;
        public static int unlock_admin = 0x7f140008;

        private xml() {}
    }
}
