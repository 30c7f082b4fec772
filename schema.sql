-- Access-control database read by RolesScriptedData_Compare and RolesScriptedData_ConcernedPersons
CREATE TABLE person (pid INT PRIMARY KEY, surname VARCHAR(255), givenname VARCHAR(255));
CREATE TABLE roles (roleid INT PRIMARY KEY, name VARCHAR(255), description VARCHAR(255), type VARCHAR(255));
CREATE TABLE role_person_relation (roleid INT, pid INT);
-- roleid is a subrole of parentid
CREATE TABLE role_relation (roleid INT, parentid INT);
CREATE TABLE role_right_relation (roleid INT, rightid INT);
-- type 0: a relevant right
CREATE TABLE rights (rid INT PRIMARY KEY, name VARCHAR(255), description VARCHAR(255), sid INT, type INT DEFAULT 0);
CREATE TABLE rights_ext (rid INT PRIMARY KEY, risklevel INT);
CREATE TABLE system (sid INT PRIMARY KEY, name VARCHAR(255), description VARCHAR(255), hidden INT DEFAULT 0);
-- the user accounts of a person
CREATE TABLE user (uid INT PRIMARY KEY, name VARCHAR(255), active INT, sid INT, pid INT);
CREATE TABLE user_ext (uid INT PRIMARY KEY, created DATETIME, lastused DATETIME);
-- rights held by a user account
CREATE TABLE relation (uid INT, rid INT);
