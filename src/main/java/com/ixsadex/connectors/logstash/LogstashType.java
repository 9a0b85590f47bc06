/*
 * Declares the Logstash data source type: its category, description and title, and its settings
 * schema. The schema has a required, non-empty configuration text, a type detection flag that
 * defaults to true, and a buffer size that defaults to the string 10. A further configuration
 * check runs after the base validation.
 */
package com.ixsadex.connectors.logstash;

import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;

import java.util.List;

public class LogstashType extends DataSourceType {

	/**
	 * This key, including its space, is both the schema property name and the key the fetcher
	 * reads the configuration from.
	 */
	public static final String LOGSTASH_CONFIGURATION = "Logstash Configuration";
	
	public static final String BUFFER_SIZE = "buffer_size";
	public static final String ENABLE_TYPE_DETECION = "enable_type_detection";
	
	/**
	 * This constructor sets the deprecated title and notice. The other constructor keeps the plain
	 * title and takes its description from the caller.
	 */
	protected LogstashType() {
		super("Logging", "Use Logstash to parse log files. The Logstash "
				+ "connector has been deprecated and may be removed in a "
				+ "future release. We instead recommend using the Logstash "
				+ "Fusion output plugin to index data using Logstash.",
				"Logstash (deprecated)");
	}

	protected LogstashType(String description) {
		super("Logging", description, "Logstash");

	}

	protected void addConnectorSpecificSchema() {
		schema.withRequired(LOGSTASH_CONFIGURATION);

		schema.withProperty(
				LOGSTASH_CONFIGURATION,
				StringType.create().withDescription("Logstash configuration")
						.withMinLength(1)
						.withHints("code", "javascript"));

		schema.withProperty(
				ENABLE_TYPE_DETECION,
				BooleanType
						.create()
						.withTitle("Enable type detection")
						.withDescription(
								"When enabled, fields are mapped based on their types.")
						.withDefaultValue(true));
		
		// Stored as a string but copied unquoted into the output block, for example
		// buffer_size=>10.
		schema.withProperty(
				BUFFER_SIZE,
				StringType.create().withTitle("Buffer size")
				.withDefaultValue("10"));
	}

	@Override
	public List<ValidationError> validate(DataSource ds) {
		// If the base validation finds errors, they are returned alone, so the configuration check
		// runs only after the base checks pass. It adds value.not.allowed for a configuration that
		// is null or empty.
		List<ValidationError> errors = super.validate(ds);
		
		if (!errors.isEmpty()) {
			return errors;
		}

		String configuration = ds.getString(LOGSTASH_CONFIGURATION);
		if (configuration == null || configuration.isEmpty()) {
			errors.add(new ValidationError(LOGSTASH_CONFIGURATION, configuration,
					"value.not.allowed"));
		}

		return errors;
	}
}
