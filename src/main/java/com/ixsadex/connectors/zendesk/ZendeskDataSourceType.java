/*
 * Describes the Zendesk data source to the connector framework by registering its configuration
 * schema: API base URL, token-auth flag, credentials and an optional organization filter. It
 * validates a configured data source by running the schema checks first and then, unless
 * verify_access is false, making a live call that fetches the current user. Validation reuses one
 * ZendeskClient built at construction and reconfigures it from each data source before that call.
 * The fetcher also uses the static configureZendeskClient, so both paths pass settings to the
 * client in the same way.
 */
package com.ixsadex.connectors.zendesk;

import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.zendesk.ZendeskApiException;
import com.ixsadex.zendesk.ZendeskClient;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskDataSourceType extends DataSourceType
{
	private static final Logger LOG = LoggerFactory.getLogger(ZendeskDataSourceType.class);

	/**
	 * Property keys in the data source configuration. The *_LABEL values are display titles, and
	 * USE_TOKEN_AUTH_LABEL is also quoted in the auth value's description.
	 */
	public static final String
		BASE_URL = "base_url",
		USE_TOKEN_AUTH = "use_token_auth",
		USE_TOKEN_AUTH_LABEL = "Token Auth",
		AUTH_KEY = "auth_key",
		AUTH_KEY_LABEL = "Authentication Key",
		AUTH_VAL = "auth_value",
		ORG_ID = "organization_id";

	/**
	 * Created once per instance and reconfigured on each validate call, so it holds the settings
	 * of the last data source validated.
	 */
	private final ZendeskClient client;

	@Inject
	public ZendeskDataSourceType(ClientComponent clientComponent) {
		super(
			"Repository", 		// category
			"Connector to index Zendesk tickets, ticket attachments, and ticket comments.", // desc
			"Zendesk" 			// UI title
		);
		client = new ZendeskClient(clientComponent.getJerseyClient());
	}

	@Override
	protected void addConnectorSpecificSchema() {

		schema.withProperty(BASE_URL, StringType.create()
				.withTitle("Base API URL")
				.withDescription("A properly formatted v2 Zendesk API URL. Example: https://yourcompany.zendesk.com/api/v2"));

		schema.withProperty(USE_TOKEN_AUTH, BooleanType.create()
						.withTitle(USE_TOKEN_AUTH_LABEL)
						.withDefaultValue(true)
						.withDescription(String.format("Used to determine how the authentication credentials will be formatted." +
								             " If set to true, the %s value will be formatted according to the Zendesk token auth specifications (<email>/<token>).", ZendeskDataSourceType.AUTH_KEY)));

		schema.withProperty(AUTH_KEY, StringType.create()
						.withTitle(AUTH_KEY_LABEL)
						.withDescription("An email address of a valid Zendesk user which must have an admin role.")
						.withMinLength(1));

		schema.withProperty(AUTH_VAL, StringType.create()
						.withTitle("Authentication Value")
						.withDescription(String.format("This value can be a user password, or an API token. If an API token is used, the %s must be set to true.", ZendeskDataSourceType.USE_TOKEN_AUTH_LABEL))
						.withHints("secret"));

		// Left out of the required list below; when it is blank or absent, the fetcher indexes
		// tickets of every organization as well as tickets with none.
		schema.withProperty(ORG_ID, StringType.create()
					.withTitle("Organization ID")
					.withDescription("The ID of a Zendesk Organization. This optional setting will allow the Connector to " +
									 "skip records that don't have the same Organization ID."));

		schema.withRequired(USE_TOKEN_AUTH);
		schema.withRequired(AUTH_KEY);
		schema.withRequired(AUTH_VAL);
		schema.withRequired(BASE_URL);
	}

	@Override
	public FieldMappingConfig getInitialFieldMapping() {
		return null;
	}

	/**
	 * @see DataSourceType#validate(DataSource)
	 */
	@Override
	public List<ValidationError> validate(DataSource ds) {
		List<ValidationError> errors = super.validate(ds); // do schema validation first
		if (!errors.isEmpty()) {
			return errors; // don't go on with the rest of the validation if the schema validation failed
		}
		// verify_access is not part of this schema and defaults to true, so the live check runs
		// unless a data source turns it off explicitly.
		if (ds.getBoolean("verify_access", true)) {
			// The client must be configured before verifyAccess, because the check has to use this
			// data source's URL and credentials.
			configureZendeskClient(client, ds);
			verifyAccess(ds, client, errors);
		}

		// Returns the same list the schema check produced, which verifyAccess may have filled.
		return errors;
	}

	/**
	 * Tests connection to zendesk and catches exceptions - see params for where to put the error
	 *
	 * @param ds DataSource to test
	 * @param client ZendeskClient to use for test
	 * @param errors where any errors are deposited
	 */
	private static void verifyAccess(DataSource ds, ZendeskClient client, List<ValidationError> errors) {
		try {
			client.getCurrentUser(); //i.e. verify that we can access the remote system ...
		} catch (ZendeskApiException.InvalidUserCredentials e){
			// Credential failures are attributed to both auth fields, and the rejected value is
			// replaced by "[redacted]" so the entered secret is not echoed into the error.
			errors.add(new ValidationError(AUTH_KEY + " or " + AUTH_VAL, "[redacted]", e.getMessage(), e));
		} catch (ZendeskApiException e){
			// Any other API error is blamed on the base URL and reported together with its
			// configured value.
			errors.add(new ValidationError(BASE_URL, ds.getString(BASE_URL), e.getMessage(), e));
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures cannot be tied to a field, so they are reported under "unknown".
			errors.add(new ValidationError("unknown", "unknown", e.getMessage(), e));
		}
	}

	/**
	 * Shared by validation and by ZendeskFetcher.init. USE_TOKEN_AUTH is read without a default,
	 * relying on the schema marking it required.
	 */
	public static void configureZendeskClient(ZendeskClient client, DataSource ds) {
		client.configure(ds.getString(BASE_URL), ds.getString(AUTH_KEY), ds.getString(AUTH_VAL), ds.getBoolean(USE_TOKEN_AUTH));
	}

}
