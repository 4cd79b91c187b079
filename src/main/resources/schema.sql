-- Tables of the workflow engine. CREATE TABLE IF NOT EXISTS, so a restart keeps the data.

-- Immunisation configuration read by ImmunisationEvaluationServiceImpl.
CREATE TABLE IF NOT EXISTS medplat_immunization_master (
    id serial PRIMARY KEY,
    vaccine_code text,
    vaccine_name text,
    base_date_code text,
    no_of_doses integer,
    dose_type text,
    dose_eligible_from integer,
    dose_eligible_to integer,
    min_gap integer,
    dose jsonb,
    location jsonb,
    validations jsonb,
    filters jsonb,
    duration_units jsonb,
    recipient_type text,
    is_active boolean
);

CREATE TABLE IF NOT EXISTS medplat_immunization_base_date_master (
    code text,
    rel_table text,
    rel_column text,
    is_active boolean
);

CREATE TABLE IF NOT EXISTS medplat_immunisation_recepient_master (
    code text,
    config jsonb
);

CREATE TABLE IF NOT EXISTS medplat_immunization_configuration_filters (
    code text,
    query text,
    is_active boolean
);

CREATE TABLE IF NOT EXISTS vaccinecode_mapping_table (
    source text,
    target text
);

-- Tables that the web queries of a form version read or write (FormTableExtractionServiceImpl).
CREATE TABLE IF NOT EXISTS medplat_form_version_attached_tables (
    form_version_history_uuid uuid,
    table_name text
);

-- Form configuration: masters, versions, queries, routes, standard fields and sync maps.
-- medplat_form_version_history has no foreign key to medplat_form_master: versions are saved
-- before their master.
CREATE TABLE IF NOT EXISTS medplat_form_master (
    uuid uuid PRIMARY KEY,
    form_name text,
    form_code text,
    current_version text,
    menu_config_id integer,
    state text,
    description text,
    is_separate_feature boolean,
    form_type text,
    builder_type text,
    last_migration_query_uuid uuid,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_version_history (
    uuid uuid PRIMARY KEY,
    form_master_uuid uuid,
    version text,
    version_description text,
    template_config text,
    mobile_template_config text,
    template_css text,
    field_config text,
    form_object text,
    form_vm text,
    form_api text,
    execution_sequence text,
    query_config text,
    page_params text,
    offline_settings text,
    list_value_field_keys text,
    return_object text,
    has_error boolean,
    error_description text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_query_master (
    uuid uuid PRIMARY KEY,
    form_master_uuid uuid,
    form_version_history_uuid uuid,
    version text,
    value text,
    query_code text,
    query text,
    query_mobile text,
    params text,
    params_mobile text,
    is_pagination boolean,
    query_type text,
    query_columns text,
    query_columns_mobile text,
    pre_validation_config text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_route_graph_master (
    uuid uuid PRIMARY KEY,
    source_form_code text,
    source_version_history_uuid uuid,
    destination_form_code text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_standard_field_master (
    uuid uuid PRIMARY KEY,
    field_code text,
    field_name text,
    field_type text,
    field_config text,
    list_value_field_keys text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_server_sync_version_map_master (
    uuid uuid PRIMARY KEY,
    form_code text,
    destination_server_code text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

-- Global variables, their update log and the form versions that use them.
CREATE TABLE IF NOT EXISTS medplat_master_global_variables (
    uuid uuid PRIMARY KEY,
    variable_name text,
    variable_type text,
    description text,
    setter_method text,
    params text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_global_variables_log (
    uuid uuid PRIMARY KEY,
    global_variable_uuid uuid,
    snapshot text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_version_global_variable_mapping (
    uuid uuid PRIMARY KEY,
    form_version_uuid uuid,
    global_variable_uuid uuid,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

-- Form data, documents, migrations, sheet uploads and external API calls.
CREATE TABLE IF NOT EXISTS medplat_form_data_master (
    uuid uuid PRIMARY KEY,
    form_code text,
    data text,
    returned_data text,
    form_version_history_uuid uuid,
    flow_uuid uuid,
    state text,
    error text,
    type text,
    traceable_id integer,
    traceable_uuid uuid,
    traceable_string text,
    traceable_object text,
    submission_source text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_document_bucket (
    media_uuid uuid PRIMARY KEY,
    file_name text,
    file_name_th text,
    extension text,
    actual_file_name text,
    module_id integer,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_document_master (
    id bigserial PRIMARY KEY,
    media_uuid uuid,
    version_reference_uuid uuid,
    file_name text,
    file_name_th text,
    extension text,
    actual_file_name text,
    module_id integer,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_form_document_rel (
    id bigserial PRIMARY KEY,
    bucket_media_uuid uuid NOT NULL,
    version_reference_uuid uuid NOT NULL,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS medplat_migration_query_master (
    uuid uuid PRIMARY KEY,
    form_master_uuid uuid,
    previous_migration_uuid uuid,
    query text,
    is_executed boolean,
    is_error boolean,
    error_message text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS upload_excel_logs (
    uuid uuid PRIMARY KEY,
    form_uuid uuid,
    file_name text,
    total_fields integer,
    skipped_fields integer,
    field_logs text,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS auth_provider_master (
    uuid uuid PRIMARY KEY,
    api_code varchar(50) NOT NULL UNIQUE,
    api_url varchar(500),
    http_method varchar(10),
    auth_type varchar(50) NOT NULL,
    client_identifier varchar(100),
    meta_data text,
    is_active boolean,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);

CREATE TABLE IF NOT EXISTS external_api_logs (
    uuid uuid PRIMARY KEY,
    api_name text NOT NULL,
    form_version_history_uuid uuid,
    request_url text,
    http_method varchar(10),
    request_headers text,
    request_payload text,
    response_status_code integer,
    response_data text,
    is_success boolean,
    error_message text,
    execution_time_ms bigint,
    created_by integer,
    created_on timestamp,
    modified_by integer,
    modified_on timestamp
);
-- A database made while the two columns were NOT NULL takes the error logs that leave them empty.
ALTER TABLE external_api_logs ALTER COLUMN request_url DROP NOT NULL, ALTER COLUMN http_method DROP NOT NULL;
