-- The H2 tables of the enterprise edition that the H2 DAOs use and that H2DBCreator does not make.
-- Load it once into the embedded database (see the README); it can be loaded again without harm.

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

CREATE TABLE IF NOT EXISTS api_access (
    user_id INT,
    api_key VARCHAR(255)
);
