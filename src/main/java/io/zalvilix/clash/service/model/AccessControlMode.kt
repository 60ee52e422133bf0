/*
 * Names three access control modes; the code here attaches no behaviour to them.
 */
package io.zalvilix.clash.service.model

enum class AccessControlMode {
    AcceptAll,
    AcceptSelected,
    DenySelected
}
