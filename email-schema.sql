-- Tables for the email procedures' examples and tests (database `backend`).

-- The addresses that sql_query selects for SendEmail*ToAddresses.
CREATE TABLE IF NOT EXISTS addresses (
  email VARCHAR(255)
);

-- Stored bodies for SendEmailBlob*: the single integer primary key is what _rowid names.
CREATE TABLE IF NOT EXISTS bodies (
  id INT PRIMARY KEY,
  body TEXT
);

-- Fetched mail for FetchEmail*: a column for each value that the procedures can store.
CREATE TABLE IF NOT EXISTS messages (
  id INT AUTO_INCREMENT PRIMARY KEY,
  subject VARCHAR(255),
  to_address TEXT,
  from_address VARCHAR(255),
  full_from VARCHAR(255),
  sent_date DATETIME,
  cc TEXT,
  content_type VARCHAR(255),
  body BLOB,
  message_text TEXT,
  parent INT,
  flag VARCHAR(20)
);
