package app.dfu;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;
import java.io.Serializable;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Filter predicate that matches entries against a captured value
 * using a specific comparison strategy.
 *
 * Variants:
 * - type 0: matches a firmware entry by model and hardware string
 * - type 1: tests set membership after extracting a field value
 */
public final class FilterPredicate implements Predicate<Object> {
    /**
     * Zero matches firmware; any other value runs the first-seen set test.
     */
    public final int kind;
    public final Object model;
    public final Object mapper;

    public FilterPredicate(int variant,
                           Serializable expected,
                           Object context) {
        kind = variant;
        model = expected;
        mapper = context;
    }

    @Override
    public boolean test(Object target) {

        switch (kind) {
            case 0: {
                // Match firmware entry by model and hardware string
                GtModel modelFilter = (GtModel) model;
                String versionFilter = (String) mapper;
                FirmwarePackage.FirmwareMeta fw = (FirmwarePackage.FirmwareMeta) target;
                // The model is compared by identity, which is valid for enum constants; the
                // hardware string must be non-null.
                return fw.model == modelFilter && fw.hardware.equals(versionFilter);
            }

            default: {
                // Extract field and add it to the set; true only the first time
                Set<Object> seen = (Set<Object>) model;
                Function<Object, Object> field = (Function<Object, Object>) mapper;
                Object key = field.apply(target);
                // Set.add returns false for a key already present, so only the first occurrence
                // passes.
                return seen.add(key);
            }
        }
    }
}
