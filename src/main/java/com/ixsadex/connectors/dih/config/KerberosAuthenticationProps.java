/*
 * Holds the nested Kerberos settings of the JDBC connector, which is currently one string
 * property, the server principal. Its constants supply the title and description that
 * JdbcProperties uses for the enclosing object.
 */
package com.ixsadex.connectors.dih.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

public class KerberosAuthenticationProps {

    /**
     * Must equal the literal property name used in JdbcProperties, which is
     * "kerberosAuthenticationProps".
     */
    public static final String KERBEROS_AUTHENTICATION_PROPS = "kerberosAuthenticationProps";
    public static final String KERBEROS_AUTHENTICATION_PROPS_TITLE = "Kerberos Authentication";
    public static final String KERBEROS_AUTHENTICATION_PROPS_DESC = "Kerberos Authentication Properties";

    public static final String KERBEROS_SERVER_PRINCIPAL_PROP = "kerberosServerPrincipal";
    public static final String KERBEROS_SERVER_PRINCIPAL_TITLE = "Kerberos Server Principal";
    public static final String KERBEROS_SERVER_PRINCIPAL_DESC = "Kerberos Server Principal";
    /**
     * When unset this stays null, because it has no required flag and no default.
     */
    @Annotations.SchemaProperty(name = KERBEROS_SERVER_PRINCIPAL_PROP, title = KERBEROS_SERVER_PRINCIPAL_TITLE, description = KERBEROS_SERVER_PRINCIPAL_DESC)
    private String kerberosServerPrincipal;

}
