CREATE TABLE IF NOT EXISTS fa_card_fin (
    id BIGINT PRIMARY KEY,
    realcardmasterid BIGINT,
    endperiod BIGINT,
    assetcat_id BIGINT,
    depreuse_id BIGINT,
    currency_id BIGINT,
    basecurrency_id BIGINT
);
CREATE TABLE IF NOT EXISTS fa_assetcategory (
    id BIGINT PRIMARY KEY,
    number VARCHAR(50),
    name VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS fa_change_item (
    id BIGINT PRIMARY KEY,
    topic VARCHAR(50),
    number VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS fa_billparam (
    id BIGINT PRIMARY KEY,
    org_id BIGINT,
    assetbook_id BIGINT,
    depreuse_id BIGINT,
    paramkey VARCHAR(100),
    paramvalue VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_fa_changebill_chgitem (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);
