-- Tables written by the statements of statements.properties, for PostgreSQL; safe to run again.
CREATE TABLE IF NOT EXISTS nodes (id BIGINT NOT NULL, value TEXT);
CREATE TABLE IF NOT EXISTS long_nodes (id BIGINT NOT NULL, hash BIGINT NOT NULL, value TEXT);
CREATE TABLE IF NOT EXISTS literals (id BIGINT NOT NULL, value TEXT, modifier_id BIGINT NOT NULL);
CREATE TABLE IF NOT EXISTS long_literals (id BIGINT NOT NULL, hash BIGINT NOT NULL, value TEXT, modifier_id BIGINT NOT NULL);
-- The last id given in no-sequences mode: one row.
CREATE TABLE IF NOT EXISTS node_ids (id BIGINT NOT NULL);
INSERT INTO node_ids (id) SELECT 0 WHERE NOT EXISTS (SELECT 1 FROM node_ids);
-- The ids of with-sequences mode.
CREATE SEQUENCE IF NOT EXISTS node_id_seq;
