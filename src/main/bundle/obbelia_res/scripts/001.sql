CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT, app_id TEXT, user_id TEXT,
 shortcode TEXT, keyword TEXT, pricecode TEXT, product TEXT, service_name TEXT, billing_status INTEGER,
 optin_status INTEGER, optin_keyword TEXT, optin_mtpattern TEXT, optin_mopattern TEXT, optin_shortcode TEXT,
 created_at INTEGER, updated_at INTEGER, product_type INTEGER, credit_name TEXT, credit_amount TEXT,
 price_currency TEXT, price_amount TEXT, confirm_pattern TEXT, failed_pattern TEXT, sku TEXT, request_id TEXT);
