package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A post list strategy that Filters entities that are hidden.
 * The correct filtering value is found by inspecting the value of the
 * {@link HiddenEntitiesListStrategy#HIDDEN_OBJECTS_PARAM} parameter
 *
 */
public class HiddenEntitiesListStrategy<E extends Entity> implements ListFunction.PostList<E> {

    public static final String HIDDEN_OBJECTS_PARAM = "hidden";
    private final Supplier<MultivaluedMap<String, String>> queryParamSupplier;

    public HiddenEntitiesListStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier) {
        this.queryParamSupplier = queryParamSupplier;
    }

    /**
     * Returns true to keep the entity. A "hidden" value of true, in any case, keeps everything.
     * Otherwise entities reporting isHidden() are dropped, and entities that cannot be hidden are
     * always kept.
     */
    @Override
    public boolean test(E e) {
        // The parameter is looked up per entity. getFirst returns null when the parameter is
        // absent, and equalsIgnoreCase(null) is false.
        String hiddenObjectValue = queryParamSupplier.get().getFirst(HIDDEN_OBJECTS_PARAM);

        if (Boolean.TRUE.toString().equalsIgnoreCase(hiddenObjectValue)) {
            return true;
        }

        // if the entity can be hidden and is explicitly hidden, then reject the object.
        if (e instanceof PossiblyHiddenEntity) {
            return !((PossiblyHiddenEntity) e).isHidden();
        }

        // return true for all other entities that cannot be hidden.
        return true;
    }
}
