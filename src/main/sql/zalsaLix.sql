-- Shipped database zalsaLix.sqlite. The build runs "sqlite3 target/zalsaLix.sqlite < this file" and
-- splits the result into the assets zalsaLix.sqlite.chunk001..006 that DatabaseHelper.copyDatabase
-- joins on first start.
--
-- Every value reaches these tables bound as a Java String, so each id column is INTEGER (never
-- typeless) for the joins to match, and booleans are the text 'true'/'false'. Columns stay nullable.
-- Keys only where the DAOs check for an existing row before inserting.
-- The file keeps the default rollback journal. No android_metadata table: the DAOs open with
-- NO_LOCALIZED_COLLATORS, and a read-write open without that flag creates the table itself.
-- user_version 1 matches DatabaseHelper's version, so an SQLiteOpenHelper open runs neither
-- onCreate nor onUpgrade.

PRAGMA user_version = 1;

BEGIN TRANSACTION;

CREATE TABLE sys_parameter (parameter_name TEXT PRIMARY KEY, parameter_value TEXT);

CREATE TABLE sys_region (region_id INTEGER PRIMARY KEY, region_name TEXT, latitude REAL, longitude REAL,
  is_active TEXT, fleet_standard INTEGER, fleet_premium INTEGER,
  phone_number_standard TEXT, phone_number_premium TEXT);

CREATE TABLE sys_suburb (region_id INTEGER, suburb_id INTEGER, suburb_name TEXT, is_pickup TEXT,
  PRIMARY KEY (region_id, suburb_id));

CREATE TABLE sys_street (region_id INTEGER, suburb_id INTEGER, street_id INTEGER, street_name TEXT,
  PRIMARY KEY (region_id, suburb_id, street_id));

CREATE TABLE sys_suburb_alias (region_id INTEGER, suburb_id INTEGER, suburb_alias TEXT);

CREATE TABLE sys_suburb_popular (region_id INTEGER, suburb_id INTEGER, suburb_name TEXT);

CREATE TABLE sys_remark (remark_id INTEGER, remark_text TEXT);

CREATE TABLE sys_point_of_interest (point_id INTEGER PRIMARY KEY, point_name TEXT, street_number TEXT,
  street_id INTEGER, suburb_id INTEGER, region_id INTEGER, remark_text TEXT, is_pickup TEXT, is_active TEXT);

CREATE TABLE sys_rank (rank_id INTEGER PRIMARY KEY, rank_name TEXT, region_id INTEGER, suburb_id INTEGER,
  latitude REAL, longitude REAL, is_active TEXT);

CREATE TABLE t_booking (booking_id INTEGER PRIMARY KEY, status TEXT, status_text TEXT, is_terminated TEXT,
  contact_name TEXT, contact_number TEXT, pax INTEGER, is_asap TEXT, pu_datetime TEXT,
  pu_street_number TEXT, pu_street_id INTEGER, pu_suburb_id INTEGER, pu_region_id INTEGER,
  pu_business_name TEXT, pu_remark_id INTEGER, dest_street_number TEXT, dest_street_id INTEGER,
  dest_suburb_id INTEGER, dest_region_id INTEGER, dest_business_name TEXT, dest_remark_id INTEGER,
  car_type INTEGER, can_split TEXT);

CREATE TABLE t_favourite (favourite_id INTEGER, favourite_name TEXT, pu_street_number TEXT,
  pu_street_id INTEGER, pu_suburb_id INTEGER, pu_region_id INTEGER, pu_business_name TEXT,
  pu_remark_id INTEGER, dest_street_number TEXT, dest_street_id INTEGER, dest_suburb_id INTEGER,
  dest_region_id INTEGER, dest_business_name TEXT, dest_remark_id INTEGER, car_type INTEGER, can_split TEXT);

CREATE TABLE t_location (business_name TEXT, street_number TEXT, street_id INTEGER, suburb_id INTEGER,
  region_id INTEGER);

-- First-start seed only. "version" is the manifest's versionName.versionCode; DatabaseHelper parses
-- the part after the last dot and fails on a missing value. The login values must be non-null strings
-- for CcnAuthentication.isValid. Reference data comes from the booking service's static sync.
INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES ('version', '1.0.1');
INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES ('user', '');
INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES ('pwd', '');
INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES ('contact_name', '');
INSERT INTO sys_parameter (parameter_name, parameter_value) VALUES ('phone', '');

COMMIT;
