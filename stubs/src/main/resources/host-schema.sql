-- Stand-in: tables of the host platform (not this engine) that the engine reads and the stand-ins write.

-- Stand-in host tables (members, families, locations) read by the immunisation evaluation.
CREATE TABLE IF NOT EXISTS imt_member (
    id bigint PRIMARY KEY,
    unique_health_id text,
    family_id text,
    dob date,
    immunisation_given_v2 text
);

CREATE TABLE IF NOT EXISTS imt_family (
    family_id text PRIMARY KEY,
    location_id bigint
);

CREATE TABLE IF NOT EXISTS location_master (
    id bigint PRIMARY KEY,
    parent bigint
);

-- Stand-in host tables: languages and their labels, read and written by the translation sync
-- (MedplatFormMasterRepositoryImpl getActiveLanguages, getMissingTranslations, broadcastInsertTranslations).
CREATE TABLE IF NOT EXISTS language_master (
    id serial PRIMARY KEY,
    language_key text,
    language_name text,
    is_active boolean
);

CREATE TABLE IF NOT EXISTS label_master (
    language_id integer,
    label_key text,
    label_value text
);

-- Stand-in host tables of the shared-module stand-ins.
-- Users: the stand-in current user's row is written at start (stub.user.id, stub.user.name).
CREATE TABLE IF NOT EXISTS um_user (
    id integer PRIMARY KEY,
    user_name text,
    first_name text,
    middle_name text,
    last_name text
);

CREATE TABLE IF NOT EXISTS system_configuration (
    system_key text,
    key_value text,
    is_active boolean
);

CREATE TABLE IF NOT EXISTS oauth_client_details (
    client_id text PRIMARY KEY,
    client_secret text
);

CREATE TABLE IF NOT EXISTS event_configuration (
    id serial PRIMARY KEY,
    uuid uuid,
    name text,
    event_type text,
    form_type_id integer,
    event_type_detail_code text,
    state text
);

CREATE TABLE IF NOT EXISTS mfa_entity_master (
    table_name text,
    column_info text
);

-- Written by the stand-ins: events raised, Aadhaar vault references, inventory commands, document modules.
CREATE TABLE IF NOT EXISTS event_handler_log (
    id serial PRIMARY KEY,
    event_uuid uuid,
    resource_id integer,
    form_data_master_uuid uuid,
    created_on timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS aadhaar_vault (
    reference_key uuid PRIMARY KEY,
    aadhaar_number text,
    created_on timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS inventory_command (
    id serial PRIMARY KEY,
    command_type text,
    command jsonb,
    created_on timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS document_module_master (
    id serial PRIMARY KEY,
    module_name text UNIQUE
);
