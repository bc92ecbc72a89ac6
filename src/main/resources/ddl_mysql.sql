-- The MySQL schema (MariaDB stands in here): the tables and columns that the MySQL-path code reads and writes.
-- No code creates these tables; .ci/databases and the README load this file into the database of JDBC_URL.
-- It can be loaded again without harm.

CREATE TABLE IF NOT EXISTS user (
    user_id INT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(255),
    password VARCHAR(255),
    name VARCHAR(255),
    enterprise VARCHAR(255),
    phone_num VARCHAR(255),
    linkedin_user_id VARCHAR(255),
    twitter_user_id VARCHAR(255),
    google_user_id VARCHAR(255),
    picture VARCHAR(255),
    cookie_id VARCHAR(255),
    newsletter_subscription BOOLEAN,
    is_verified BOOLEAN,
    is_yca_digest BOOLEAN,
    fm_subscribe BOOLEAN,
    last_visited_org_id INT,
    default_org_id INT,
    gc_cloud_limit INT,
    ft_cloud_limit INT,
    user_type VARCHAR(255),
    ft_user_type VARCHAR(255),
    hh_user_type VARCHAR(255),
    yc_user_type VARCHAR(255),
    stripe_customer_id VARCHAR(255),
    stripe_subscription_id VARCHAR(255),
    ft_stripe_subscription_id VARCHAR(255),
    hh_stripe_subscription_id VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS org (
    org_id INT AUTO_INCREMENT PRIMARY KEY,
    org_name VARCHAR(255),
    yc_analysis_limit_id INT,
    is_idp_group BOOLEAN NOT NULL DEFAULT FALSE,
    created_by INT,
    ac_monthly_limit INT,
    ic_monthly_limit INT,
    last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_org (
    user_org_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    org_id INT,
    is_org_admin BOOLEAN,
    invitation_status VARCHAR(255),
    role_id INT,
    last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS role (
    role_id INT AUTO_INCREMENT PRIMARY KEY,
    role VARCHAR(255)
);

-- the roles, in the order that the enterprise creators insert them
INSERT INTO role (role) SELECT 'MEMBER' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM role WHERE role = 'MEMBER');
INSERT INTO role (role) SELECT 'ADMIN' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM role WHERE role = 'ADMIN');
INSERT INTO role (role) SELECT 'SUPER_ADMIN' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM role WHERE role = 'SUPER_ADMIN');

CREATE TABLE IF NOT EXISTS yc_analysis_limit (
    yc_analysis_limit_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    ac_monthly_limit INT,
    ic_monthly_limit INT,
    last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS idp_group_mapper (
    idp_group_mapper_id INT AUTO_INCREMENT PRIMARY KEY,
    idp_group_name VARCHAR(255),
    org_id INT,
    modified_by INT,
    modified_at DATETIME
);

CREATE TABLE IF NOT EXISTS dashboard (
    dashboard_id INT AUTO_INCREMENT PRIMARY KEY,
    dashboard_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS dashboard_org (
    dashboard_org_id INT AUTO_INCREMENT PRIMARY KEY,
    dashboard_id INT,
    org_id INT,
    user_id INT
);

CREATE TABLE IF NOT EXISTS ycc_threshold (
    org_id INT,
    app_name VARCHAR(255),
    gc_pause_time VARCHAR(255),
    gc_throughput VARCHAR(255),
    cpu_percentage VARCHAR(255),
    memory_percentage VARCHAR(255),
    disk_percentage VARCHAR(255),
    thread_cpu_percenatge VARCHAR(255),
    socket_read_threads_size VARCHAR(255),
    genric_error BOOLEAN,
    last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS black_list (
    bad_domain VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS trial (
    trial_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    product VARCHAR(255),
    license_path VARCHAR(255),
    download_count INT,
    duration INT,
    ip_address VARCHAR(255),
    trial_api_key VARCHAR(255),
    country VARCHAR(255),
    job_title VARCHAR(255),
    trial_start DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS cloud_trial (
    cloud_trial_id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    app VARCHAR(255),
    trial_end_date DATETIME,
    last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ft_report (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT,
    o_file_name VARCHAR(255),
    file_path VARCHAR(255),
    report_type VARCHAR(255),
    status VARCHAR(255),
    problems INT,
    total_thread_count INT,
    total_thread_groups INT,
    total_thread_dumps INT,
    origin VARCHAR(255),
    uploaded_date DATETIME,
    report_active BOOLEAN,
    side_effects TEXT,
    is_fm BOOLEAN,
    tags VARCHAR(255),
    last_updated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS bill (
    user_id INT,
    billing_date DATETIME,
    status VARCHAR(255),
    product VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS api_access (
    user_id INT,
    api_key VARCHAR(255),
    max_count INT,
    time_period INT,
    ip_address VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS reset_password (
    user_id INT,
    app VARCHAR(255),
    reset_key VARCHAR(255),
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ac_answer (user_id INT, content_id INT);
CREATE TABLE IF NOT EXISTS ac_question (user_id INT, content_id INT);
CREATE TABLE IF NOT EXISTS ac_content (content_id INT, user_id INT);
CREATE TABLE IF NOT EXISTS yc_notification (notified_to INT);
CREATE TABLE IF NOT EXISTS ycc_app_settings_history (last_updated_user INT);
CREATE TABLE IF NOT EXISTS yc_report (yc_report_id INT, user_id INT, org_id INT);
CREATE TABLE IF NOT EXISTS yc_report_share (yc_report_id INT);
CREATE TABLE IF NOT EXISTS yc_admin_incident_delete (org_id INT);
CREATE TABLE IF NOT EXISTS ycc_discard_settings (org_id INT);
CREATE TABLE IF NOT EXISTS ycc_log_error (org_id INT);
CREATE TABLE IF NOT EXISTS ycc_log_error_settings (org_id INT);
CREATE TABLE IF NOT EXISTS ycc_app_settings (org_id INT);
CREATE TABLE IF NOT EXISTS current_api_usage (user_id INT);
CREATE TABLE IF NOT EXISTS gc_report (user_id INT);
CREATE TABLE IF NOT EXISTS gc_user_reports (user_id INT);
CREATE TABLE IF NOT EXISTS gc_threshold (user_id INT, max_pause_time FLOAT, throughput_percentage FLOAT);
CREATE TABLE IF NOT EXISTS report_upload_tracker (user_id INT);
CREATE TABLE IF NOT EXISTS payment_trail (user_id INT);
CREATE TABLE IF NOT EXISTS stripe_events_trail (user_id INT);
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (user_id INT);
CREATE TABLE IF NOT EXISTS user_touch (user_id INT);
CREATE TABLE IF NOT EXISTS yc_answer (user_id INT);
CREATE TABLE IF NOT EXISTS yc_comment (user_id INT);
CREATE TABLE IF NOT EXISTS yc_question (user_id INT);
CREATE TABLE IF NOT EXISTS yc_reaction (user_id INT);
CREATE TABLE IF NOT EXISTS yc_user_profile (user_id INT);
CREATE TABLE IF NOT EXISTS ac_course_tracker (user_id INT);
CREATE TABLE IF NOT EXISTS ac_payment (user_id INT);
CREATE TABLE IF NOT EXISTS ac_user_course (user_id INT);
CREATE TABLE IF NOT EXISTS ft_my_pattern (user_id INT);
CREATE TABLE IF NOT EXISTS fm (user_id INT);
