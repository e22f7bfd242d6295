-- Master table of the Zaldetor Sequences, and the demo sequence that ZaldetorSequence.main prints.
-- Loads again without error and leaves existing rows as they are.
CREATE TABLE IF NOT EXISTS psx_seq_mas_t (
	SEQ_ID bigint PRIMARY KEY,
	SEQ_NAME varchar(100) NOT NULL,
	CURR_VALUE bigint,
	MAX_VALUE bigint,
	CYCLE_NO bigint,
	TABLE_NAME varchar(1000),
	COL_NAME varchar(1000),
	CACHE_SIZE bigint
);

-- Usage table of PSX_REQ_ID_FRAUD_ADD_WS: values already stored in REQ_ID are never handed out again.
CREATE TABLE IF NOT EXISTS psx_fraud_add_ws_req_t (
	REQ_ID bigint
);

INSERT INTO psx_seq_mas_t (SEQ_ID, SEQ_NAME, CURR_VALUE, MAX_VALUE, CYCLE_NO, TABLE_NAME, COL_NAME, CACHE_SIZE)
VALUES (1, 'PSX_REQ_ID_FRAUD_ADD_WS', 0, 999999999999, 0, 'psx_fraud_add_ws_req_t', 'REQ_ID', 5)
ON CONFLICT (SEQ_ID) DO NOTHING;
