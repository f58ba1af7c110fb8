/*
 * Selects a dark, medium or light shade; fromInt indexes declaration order and throws outside
 * 0..2.
 */
package appearance;

public enum ColorItemType {
    Dark,
    Medium,
    Light,;

 public static ColorItemType fromInt(int value){
     ColorItemType[] itemTypes = ColorItemType.values();
     return itemTypes[value];
 }

}
