/*
 * Stand-in for the app's backend (test use only): the charging contracts of data/accounts.json with
 * PIN login, remaining attempts and blocking, the tokens handed out (expiry, refresh, revoke) and the
 * promo codes of data/promo_codes.json redeemed per account. State lives in memory only.
 */
package com.torvatec.backend;

import com.torvatec.backend.BackendData.Account;
import com.torvatec.backend.BackendData.PromoCode;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Accounts {

    /** Status codes of a refused login, as the app reads them. */
    static final int WRONG_PIN = 501;
    static final int BLOCKED = 524;

    /** An access token and its refresh token, handed out together. */
    static final class Grant {
        final Account account;
        final String accessToken;
        final String refreshToken;
        final long expiresAtMillis;
        boolean revoked;

        Grant(Account account, String accessToken, String refreshToken, long expiresAtMillis) {
            this.account = account;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresAtMillis = expiresAtMillis;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expiresAtMillis;
        }
    }

    private final BackendData data;
    private final Map<String, Account> byContractId = new HashMap<>();
    private final Map<String, Integer> attemptsLeft = new HashMap<>();
    private final Map<String, Grant> byAccessToken = new HashMap<>();
    private final Map<String, Grant> byRefreshToken = new HashMap<>();
    /** Redeemed codes per contract id; "" for callers without a token. */
    private final Map<String, Set<String>> redeemed = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Accounts(BackendData data) {
        this.data = data;
        for (Account account : data.accounts) {
            byContractId.put(account.contractId.toUpperCase(Locale.ROOT), account);
            attemptsLeft.put(account.contractId, account.attemptsLeft);
        }
    }

    /**
     * Checks the PIN of the contract. A right PIN on an account with attempts left gives a grant and
     * restores the attempts. A wrong one uses up an attempt (WRONG_PIN, attempts left after it); an
     * account without attempts left is BLOCKED whatever the PIN.
     */
    synchronized Grant login(String contractId, String pin) throws BackendServer.ApiError {
        Account account = byContractId.get(contractId.trim().toUpperCase(Locale.ROOT));
        if (account == null) {
            // no attempts are counted for an unknown contract id
            throw new BackendServer.ApiError(WRONG_PIN, "Credentials are invalid.", data.settings.maxLoginAttempts);
        }
        int left = attemptsLeft.get(account.contractId);
        if (left <= 0) {
            throw new BackendServer.ApiError(BLOCKED, "Account has been blocked.");
        }
        if (!account.pin.equals(pin)) {
            attemptsLeft.put(account.contractId, left - 1);
            throw new BackendServer.ApiError(WRONG_PIN, "Credentials are invalid.", left - 1);
        }
        attemptsLeft.put(account.contractId, data.settings.maxLoginAttempts);
        return issue(account);
    }

    /** Whether the mail (any case) belongs to an account. */
    synchronized boolean hasMail(String mail) {
        for (Account account : data.accounts) {
            if (account.mail != null && account.mail.equalsIgnoreCase(String.valueOf(mail).trim())) {
                return true;
            }
        }
        return false;
    }

    /** A new grant for the refresh token's account; the old grant is revoked. Null if not valid. */
    synchronized Grant refresh(String refreshToken) {
        Grant old = refreshToken == null ? null : byRefreshToken.get(refreshToken);
        if (old == null || old.revoked) {
            return null;
        }
        old.revoked = true;
        return issue(old.account);
    }

    /** Revokes the grant of the given access or refresh token. False if the token is unknown. */
    synchronized boolean revoke(String token) {
        Grant grant = find(token);
        if (grant == null) {
            return false;
        }
        grant.revoked = true;
        return true;
    }

    /** The grant of a known, not revoked access token (it may have expired), else null. */
    synchronized Grant authorize(String accessToken) {
        Grant grant = accessToken == null ? null : byAccessToken.get(accessToken);
        return grant == null || grant.revoked ? null : grant;
    }

    long tokenLifetimeSeconds() {
        return data.settings.accessTokenLifetimeSeconds;
    }

    /**
     * Redeems a promo code for the account (null: a caller without a token, counted as one
     * account). 404 unknown, 410 expired, 409 already redeemed.
     */
    synchronized PromoCode redeem(Account account, String code) throws BackendServer.ApiError {
        PromoCode promo = null;
        for (PromoCode candidate : data.promoCodes) {
            if (code != null && candidate.code.equalsIgnoreCase(code.trim())) {
                promo = candidate;
            }
        }
        if (promo == null) {
            throw new BackendServer.ApiError(404, "Unknown promo code");
        }
        if (LocalDate.now().isAfter(LocalDate.parse(promo.validUntil))) {
            throw new BackendServer.ApiError(410, "Promo code expired");
        }
        Set<String> codes = redeemed.computeIfAbsent(account == null ? "" : account.contractId, k -> new HashSet<>());
        if (!codes.add(promo.code)) {
            throw new BackendServer.ApiError(409, "Promo code already applied");
        }
        return promo;
    }

    private Grant find(String token) {
        Grant grant = byAccessToken.get(token);
        return grant != null ? grant : byRefreshToken.get(token);
    }

    private Grant issue(Account account) {
        Grant grant = new Grant(account, newToken(), newToken(),
                System.currentTimeMillis() + data.settings.accessTokenLifetimeSeconds * 1000);
        byAccessToken.put(grant.accessToken, grant);
        byRefreshToken.put(grant.refreshToken, grant);
        return grant;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }
}
