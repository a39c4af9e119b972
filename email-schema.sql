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
