/*
 * Declares an empty internal object that has no members or behavior.
 */
package com.zenviza.react.billing

internal object GoogleBillingExternalSyntheticBackportWithForwarding0 {
}
