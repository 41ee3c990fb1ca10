-- Stand-in for the POS back-office PostgreSQL database "tcsl7" that PostgresDatabase reads
-- (sell-out and limited-quantity items). Schema and seed for the real PostgreSQL server of this
-- machine: psql -h 127.0.0.1 -U postgres -d tcsl7 -f stubs/postgres/tcsl7.sql
SET client_min_messages = warning;
DROP SCHEMA IF EXISTS canyin CASCADE;
CREATE SCHEMA canyin;

CREATE TABLE canyin.arch_item (
    id        varchar(32) PRIMARY KEY,
    name      varchar(64) NOT NULL,
    delflg    integer NOT NULL DEFAULT 0,
    is_enable boolean NOT NULL DEFAULT true
);

-- type: 1 this meal, 2 this day, other: not specified
CREATE TABLE canyin.bm_ic_sellout (
    item_id     varchar(32) NOT NULL REFERENCES canyin.arch_item(id),
    type        integer,
    modify_time varchar(19) NOT NULL,
    delflg      integer NOT NULL DEFAULT 0
);

CREATE TABLE canyin.bm_ic_limit (
    item_id       varchar(32) NOT NULL REFERENCES canyin.arch_item(id),
    rest_quantity numeric(10, 2),
    modify_time   varchar(19) NOT NULL,
    delflg        integer NOT NULL DEFAULT 0
);

INSERT INTO canyin.arch_item (id, name, delflg, is_enable) VALUES
    ('1001', '宫保鸡丁', 0, true),
    ('1002', '鱼香肉丝', 0, true),
    ('1003', '酸辣汤', 0, true),
    ('1004', '扬州炒饭', 0, true),
    ('1005', '停用菜', 0, false);

INSERT INTO canyin.bm_ic_sellout (item_id, type, modify_time, delflg) VALUES
    ('1001', 1, '2026-12-16 10:00:00', 0),
    ('1002', 2, '2026-12-16 10:05:00', 0),
    ('1005', 1, '2026-12-16 10:06:00', 0),
    ('1003', 1, '2026-12-15 09:00:00', 1);

INSERT INTO canyin.bm_ic_limit (item_id, rest_quantity, modify_time, delflg) VALUES
    ('1004', 3, '2026-12-16 10:10:00', 0),
    ('1003', 0, '2026-12-16 10:11:00', 0);
