package com.beltefen.transfer;

/**
 * One transfer of a batch, as TransferListener reports it.
 */
public class TransferTask {
}
