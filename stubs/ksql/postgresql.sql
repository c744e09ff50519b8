-- Stand-in for the platform's catalog views KSQL_USERCOLUMNS and KSQL_INDEXES on PostgreSQL, over
-- information_schema and pg_indexes, with names upper-cased. ConnectorServerTest applies it; psql isc_test -f this file does too.
CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS SELECT UPPER(table_name) AS KSQL_COL_TABNAME, UPPER(column_name) AS KSQL_COL_NAME
	FROM information_schema.columns WHERE table_schema = current_schema();
CREATE OR REPLACE VIEW KSQL_INDEXES AS SELECT UPPER(indexname) AS KSQL_INDNAME
	FROM pg_indexes WHERE schemaname = current_schema();
