/*
 * Checks TypeUtils against generic types read by reflection from this class's own fields.
 * toRawClass must unwrap a parameterized type to its raw class, pass a plain class through and
 * reject a wildcard. isSimpleType must accept primitives, String and boxes but not their
 * supertypes.
 */
package typeutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TypeUtilsTest {
    /**
     * These fields are never assigned; only their declared generic types are read, by name,
     * through fieldType, so renaming one breaks the lookup.
     */
    Map<String, List<Integer>> nested;
    List<? extends Number> bounded;

    private static Type fieldType(String name) throws Exception {
        return TypeUtilsTest.class.getDeclaredField(name).getGenericType();
    }

    @Test
    public void toRawClassUnwrapsParameterizedTypes() throws Exception {
        ParameterizedType map = (ParameterizedType) fieldType("nested");
        assertEquals(Map.class, TypeUtils.toRawClass(map));
        // Argument 1 of Map<String, List<Integer>> is List<Integer>, itself parameterized, so this
        // covers a nested argument.
        assertEquals(List.class, TypeUtils.toRawClass(map.getActualTypeArguments()[1]));
        assertEquals(String.class, TypeUtils.toRawClass(String.class));
    }

    @Test
    public void toRawClassRejectsWildcard() throws Exception {
        // Argument 0 of List<? extends Number> is a WildcardType, not a Class or a
        // ParameterizedType.
        Type wildcard = ((ParameterizedType) fieldType("bounded")).getActualTypeArguments()[0];
        assertThrows(IllegalArgumentException.class, () -> TypeUtils.toRawClass(wildcard));
    }

    @Test
    public void isSimpleTypeCoversPrimitivesStringAndBoxes() {
        assertTrue(TypeUtils.isSimpleType(int.class));
        assertTrue(TypeUtils.isSimpleType(String.class));
        assertTrue(TypeUtils.isSimpleType(Long.class));
        // A check that accepted any class assignable from a box would pass Number here, so the
        // match must be on the listed classes themselves.
        assertFalse(TypeUtils.isSimpleType(Number.class));
        assertFalse(TypeUtils.isSimpleType(Object.class));
    }
}
