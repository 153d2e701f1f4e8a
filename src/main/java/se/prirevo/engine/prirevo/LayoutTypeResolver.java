/*
 * Maps two specific layout ids to type 2 and every other id to type 1.
 */
package se.prirevo.engine.prirevo;

public class LayoutTypeResolver {

    public static final int resolveTypeId(String id) {

        switch (id) {
            case "5a8446e185a01600284391c5":
            case "5a844e5885a01600284391d3":
                return 2;

            default:
                return 1;
        }

    }
}
