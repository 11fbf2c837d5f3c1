package com.cyritec.app;

public final class R {

    private R() {}

    public static final class string{
        public static int default_web_client_id = 2131492935;
        public static int firebase_database_url = 2131492951;
        public static int gcm_defaultSenderId = 2131492952;
        public static int google_api_key = 2131492953;
        public static int google_app_id = 2131492954;
        public static int google_crash_reporting_api_key = 2131492955;
        public static int google_storage_bucket = 2131492956;
        public static int project_id = 2131493079;

        private string() {}
    }

}
