CREATE DATABASE IF NOT EXISTS ipd DEFAULT CHARACTER SET utf8mb4;
USE ipd;

-- 账号，列名即Account的属性名
CREATE TABLE IF NOT EXISTS account (
	id INT NOT NULL PRIMARY KEY,
	udid VARCHAR(64),
	username VARCHAR(64) NOT NULL,
	password VARCHAR(64),
	status INT NOT NULL DEFAULT 0,
	createtime DATETIME,
	channel INT NOT NULL DEFAULT 0,
	loginTimes TEXT,
	email VARCHAR(100),
	KEY idx_username (username)
);
