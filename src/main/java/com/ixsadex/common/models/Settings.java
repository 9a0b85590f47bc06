package com.ixsadex.common.models;

/**
 * The "settings" config bean of the connectors service.
 */
public class Settings extends ConfigBean {

    public static final String NAME = "settings";

    public enum Group implements ConfigBean.Group {
        control,
        ssl
    }

    /**
     * @param stored the stored settings bean, or null for the built-in values only; a bean of
     *               another name is ignored
     */
    public Settings(ConfigBean stored) {
        super(NAME);
        init(Group.control, "blockUpdates", false);
        if (stored != null && NAME.equals(stored.getName())) {
            merge(stored);
            setReadOnly(stored.isReadOnly());
            setStore(stored.getStore());
        }
    }
}
