/*
 * A label paired with its value, both held as text.
 */
package app.data;

public class StatisticItem {
    public String label;
    public String value;
}
