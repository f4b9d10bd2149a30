package com.atlassian.sal.api.transaction;

/** Stand-in for SAL's TransactionCallback: the work that ActiveObjects runs in a transaction. */
public interface TransactionCallback<T> {
    T doInTransaction();
}
