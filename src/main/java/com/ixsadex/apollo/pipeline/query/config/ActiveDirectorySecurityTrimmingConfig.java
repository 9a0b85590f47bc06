/*
 * Configures a security-trimming stage that binds to an Active Directory server and filters on a
 * chosen attribute of the user's security identity. Jackson builds it through the JsonCreator
 * constructor. The constructor passes the identity-handling, datasource and async settings to
 * SecurityTrimmingConfig and keeps the LDAP and cache settings here, filling defaults for any left
 * null. The getters write the same JSON names back out. equals and hashCode both start from the
 * superclass result and then add this class's fields, so a field added here must be added to both.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Arrays;
import java.util.List;

@JsonTypeName(ActiveDirectorySecurityTrimmingConfig.TYPE)
@Annotations.Schema(type = ActiveDirectorySecurityTrimmingConfig.TYPE,
    title = "Active Directory Security Trimming",
    description = "Retrieve AD user's security identifiers and build security filter",
    category = "Set Up",
    categoryPriority = 7)
public class ActiveDirectorySecurityTrimmingConfig extends SecurityTrimmingConfig {
    /**
     * Type discriminator that the JsonTypeName and Schema annotations use to map JSON onto this
     * class.
     */
    public static final String TYPE = "active-directory-security-trimming";
    // NOTE: If you're adding a new field, make sure to consider it when implementing equals and hashCode
    private static final long serialVersionUID = -4531446944062409881L;

    /**
     * The three Active Directory attribute names accepted for filterAttribute; objectSid is also
     * the default.
     */
    private static final String OBJECT_SID = "objectSid";
    private static final String SAM_ACCOUNT_NAME = "sAMAccountName";
    private static final String USER_PRINCIPAL_NAME = "userPrincipalName";

    @Annotations.SchemaProperty(title = "Active Directory Url", required = true, description = "E.g. ldap://hostname:port")
    @Annotations.StringProperty(format = "ldap://[^:]+(:\\d+)?")
    private final String server; // e.g. ldap://hostname:port

    @Annotations.SchemaProperty(title = "Bind Name", required = true, description = "username in userPrincipalName format (e.g. user@example.com)")
    @Annotations.StringProperty(format = "[^@]+@.+")
    private final String bindName; // username in userPrincipalName format (eg user@example.com)

    @Annotations.SchemaProperty(title = "Bind Password", required = true, hints = "secret")
    @Annotations.StringProperty(encrypted = true)
    private final String bindPassword;

    @Annotations.SchemaProperty(title = "Filter Attribute", hints = "advanced", description = "Active Directory attribute to use as the security-trimming filter criterion")
    @Annotations.StringProperty(defaultValue = OBJECT_SID, allowedValues = {OBJECT_SID, SAM_ACCOUNT_NAME, USER_PRINCIPAL_NAME})
    private final String filterAttribute;

    @Annotations.SchemaProperty(title = "Enable Cache", hints = "advanced", defaultValue = "true")
    @Annotations.BooleanProperty(defaultValue = true)
    private final Boolean enableCache;

    @Annotations.SchemaProperty(title = "Cache Size", hints = "advanced", defaultValue = "1000")
    @Annotations.IntegerProperty
    private final Integer cacheSize;

    @Annotations.SchemaProperty(title = "Cache Expiration Time", description = "(in seconds)", hints = "advanced", defaultValue = "3600")
    @Annotations.IntegerProperty
    private final Integer expirationTime;

    @Annotations.SchemaProperty(title = "AD referral", description = "The method for processing referrals encountered by the service provider", hints = "advanced")
    @Annotations.StringProperty(allowedValues = {"follow", "ignore", "throw"}, defaultValue = "follow")
    private final String referral;

    @JsonCreator
    public ActiveDirectorySecurityTrimmingConfig(@JsonProperty("id") String id, 
                                                 @JsonProperty("server") String server,
                                                 @JsonProperty("bindName") String bindName,
                                                 @JsonProperty("bindPassword") String bindPassword,
                                                 @JsonProperty("filterAttribute") String filterAttribute,
                                                 @JsonProperty("datasources") List<String> datasources,
                                                 @JsonProperty("enableCache") Boolean enableCache,
                                                 @JsonProperty("cacheSize") Integer cacheSize,
                                                 @JsonProperty("expirationTime") Integer expirationTime,
                                                 @JsonProperty("overrideUserIdentityHandling") Boolean overrideUserIdentityHandling,
                                                 @JsonProperty("userIdentitySource") UserIdentitySource userIdentitySource,
                                                 @JsonProperty("userIdentityKey") String userIdentityKey,
                                                 @JsonProperty("referral") String referral,
                                                 @JsonProperty("asyncConfig") AsyncStageConfig asyncConfig) {
        // Identity handling, datasources and async settings are owned by the superclass; this
        // class reads datasources back only through getDatasources().
        super(id, overrideUserIdentityHandling, userIdentitySource, userIdentityKey, datasources, asyncConfig);
        this.server = server;
        this.bindName = bindName;
        this.bindPassword = bindPassword;
        // A missing filterAttribute becomes objectSid, so the getter never returns null. A
        // non-null value is kept as given and is not checked against the allowed list here.
        if (filterAttribute == null) {
            this.filterAttribute = OBJECT_SID;
        } else {
            this.filterAttribute = filterAttribute;
        }
        // Caching defaults to on. An explicit false from JSON is kept, because only null triggers
        // the default.
        if (enableCache == null) {
            this.enableCache = true;
        } else {
            this.enableCache = enableCache;
        }
        // cacheSize defaults to 1000 and expirationTime to 3600 seconds, matching the schema
        // defaults. Zero or negative values are stored unchanged.
        if (cacheSize == null) {
            this.cacheSize = 1000;
        } else {
            this.cacheSize = cacheSize;
        }
        if (expirationTime == null) {
            this.expirationTime = 3600;
        } else {
            this.expirationTime = expirationTime;
        }
        // referral gets no default in the constructor, so it stays null when absent from the JSON
        // even though the schema advertises "follow".
        this.referral = referral;
    }

    @JsonProperty("server")
    public String getServer() {
        return server;
    }

    @JsonProperty("bindName")
    public String getBindName() {
        return bindName;
    }

    @JsonProperty("bindPassword")
    public String getBindPassword() {
        return bindPassword;
    }

    @JsonProperty("filterAttribute")
    public String getFilterAttribute() {
        return filterAttribute;
    }

    @JsonProperty("enableCache")
    public Boolean getEnableCache() {
        return enableCache;
    }

    @JsonProperty("cacheSize")
    public Integer getCacheSize() {
        return cacheSize;
    }

    @JsonProperty("expirationTime")
    public Integer getExpirationTime() {
        return expirationTime;
    }

    @JsonProperty("referral")
    public String getReferral() {
        return referral;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds each field into the superclass hash with multiplier 31, starting from
        // super.hashCode(). For example, a base of 7 and a bindName hashing to 5 gives 31*7+5 =
        // 222 before the next field is folded in.
        int result = super.hashCode();
        result = prime * result + ((bindName == null) ? 0 : bindName.hashCode());
        result = prime * result + ((bindPassword == null) ? 0 : bindPassword.hashCode());
        result = prime * result + ((filterAttribute == null) ? 0 : filterAttribute.hashCode());
        // Only non-null, non-blank datasource names add to the hash. Lists equal element by
        // element therefore still hash alike. Lists such as [a, " "] and [a] also collide without
        // being equal, which equals tolerates.
        if (getDatasources() != null) {
            for(String ds : getDatasources()) {
                if (null == ds || ds.trim().isEmpty()) {
                    continue;
                }
                result = prime * result + ds.hashCode();
            }
        }
        // referral is compared in equals but left out of the hash. Objects that are equal still
        // hash the same, because every hashed field is also compared.
        result = prime * result + ((cacheSize == null) ? 0 : cacheSize.hashCode());
        result = prime * result + ((enableCache == null) ? 0 : enableCache.hashCode());
        result = prime * result + ((expirationTime == null) ? 0 : expirationTime.hashCode());
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass comparison runs before the class check and the cast, so the base state is
        // compared first.
        if (!super.equals(obj))
            return false;
        // An exact class match is required, so a subclass instance never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        ActiveDirectorySecurityTrimmingConfig other = (ActiveDirectorySecurityTrimmingConfig) obj;
        if (bindName == null) {
            if (other.bindName != null)
                return false;
        } else if (!bindName.equals(other.bindName))
            return false;
        if (bindPassword == null) {
            if (other.bindPassword != null)
                return false;
        } else if (!bindPassword.equals(other.bindPassword))
            return false;
        if (filterAttribute == null) {
            if (other.filterAttribute != null)
                return false;
        } else if (!filterAttribute.equals(other.filterAttribute))
            return false;
        // Both datasource lists must be null, or both non-null with the same elements in the same
        // order. A null list and an empty list are not equal.
        if (getDatasources() == null) {
            if (other.getDatasources() != null)
                return false;
        } else {
            if (other.getDatasources() == null) {
                return false;
            } else {
                // Copying both lists to arrays lets Arrays.equals compare them element by element,
                // with null entries matching null entries, whatever the concrete List types are.
                if (!Arrays.equals(getDatasources().toArray(new String[0]), other.getDatasources().toArray(new String[0]))) {
                    return false;
                }
            }
        }
        if (cacheSize == null) {
            if (other.cacheSize != null)
                return false;
        } else if (!cacheSize.equals(other.cacheSize))
            return false;
        if (enableCache == null) {
            if (other.enableCache != null)
                return false;
        } else if (!enableCache.equals(other.enableCache))
            return false;
        if (expirationTime == null) {
            if (other.expirationTime != null)
                return false;
        } else if (!expirationTime.equals(other.expirationTime))
            return false;
        if (referral == null) {
            if (other.referral != null)
                return false;
        } else if (!referral.equals(other.referral))
            return false;
        if (server == null) {
            if (other.server != null)
                return false;
        } else if (!server.equals(other.server))
            return false;
        return true;
    }
}
