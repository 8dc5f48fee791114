package org.dorlerio.analysis.java.taint;

/**
 * Interface for representing different types of taint that can be tracked through analysis.
 * Implementations should provide specific taint types to distinguish between different
 * security concerns or data flow properties.
 *
 * Example usage:
 * <pre>{@code
 * public class PersonalData implements TaintType {
 *     public String type() {
 *         return "PersonalData";
 *     }
 *
 *     public String getDescription() {
 *         return "Data containing personally identifiable information";
 *     }
 * }
 * }</pre>
 */
public interface TaintType {
}
