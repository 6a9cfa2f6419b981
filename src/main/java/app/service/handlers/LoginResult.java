/*
 * Immutable token, name and role holder with value-based equality, hashing and a readable string
 * form.
 */
package app.service.handlers;

import kotlin.jvm.internal.Intrinsics;

public final class LoginResult {
    public final String token;
    public final String name;
    public final String role;

    public LoginResult(String token, String name, String role) {
        this.token = token;
        this.name = name;
        this.role = role;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LoginResult)) {
            return false;
        }
        LoginResult loginResult = (LoginResult) obj;
        // Intrinsics.areEqual treats two nulls as equal and a null against a non-null as
        // different, so each field compares null-safely.
        if (!Intrinsics.areEqual(this.token, loginResult.token)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, loginResult.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.role, loginResult.role)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // token and role are hashed directly and must be non-null or this throws; name may be null
        // and counts as 0. With name null the result is 961 × token hash + role hash.
        int hashCode = this.token.hashCode() * 31;
        int withName = (hashCode + java.util.Objects.hashCode(this.name)) * 31;
        return this.role.hashCode() + withName;
    }

    @Override
    public final String toString() {
        // Produces LoginResult(token=…, name=…, role=…); the last append adds the role and the closing
        // parenthesis.
        StringBuilder sb = new StringBuilder("LoginResult(token=");
        sb.append(this.token);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", role=");
        return sb.append(this.role).append(")").toString();
    }
}
