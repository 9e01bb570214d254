/*
 * Four priority levels, each labelled with its own constant name, which toString returns instead
 * of the enum's default.
 */
package com.telmerex.mobile.sdk.file2;

public enum Priority {
   high("high"),
   medium("medium"),
   low("low"),
   ultralow("ultralow");

   private String label;

   private Priority(String label) {
      this.label = label;
   }

   public String getLabel() {
      return this.label;
   }

   public String toString() {
      return this.getLabel();
   }
}
