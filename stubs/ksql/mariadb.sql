-- Stand-in for the platform's catalog views KSQL_USERCOLUMNS and KSQL_INDEXES on MariaDB, over
-- information_schema, with names upper-cased. ConnectorServerTest applies it; mysql isc_test < this file does too.
CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS SELECT UPPER(TABLE_NAME) AS KSQL_COL_TABNAME, UPPER(COLUMN_NAME) AS KSQL_COL_NAME
	FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE();
CREATE OR REPLACE VIEW KSQL_INDEXES AS SELECT DISTINCT UPPER(INDEX_NAME) AS KSQL_INDNAME
	FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE();
