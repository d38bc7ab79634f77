/*
 * Groups the Pelican result and event enums. Each constant passes an int code to a constructor
 * that keeps nothing, so only the constant's name and ordinal remain at runtime. These nested
 * types are distinct from the same-named ones in SeagullEnumInfo and cannot be used in their
 * place.
 */
package com.obrozo.blecommunication.base;

public class PelicanEnumInfo
{
	public enum TGBleExceptionEvent{
		TGBleUnexpectedEvent(0),
		TGBleTestingEvent(1),
		/**
		 * Codes skip ahead here, so ordinal and code differ: TGBleHistoryCorruptErased is written
		 * as 202 but has ordinal 2.
		 */
		TGBleHistoryCorruptErased(202);
		
		private TGBleExceptionEvent(int code) { }
	}

	/**
	 * In this enum and every one after it in this class, the written codes run 0, 1, 2 in
	 * declaration order, so ordinal() equals the code.
	 */
	public enum TGbondResult
	{
		TGbondResultTokenAccepted(0),
		TGbondResultError(1),
		TGbondResultErrorBondedNoMatch(2),
		TGbondResultErrorBadTokenFormat(3),
		TGbondResultErrorTimeOut(4),
		TGbondResultErrorNoConnection(5),
		TGbondResultErrorReadTimeOut(6),
		TGbondResultErrorReadBackTimeOut(7),
		TGbondResultErrorWriteFail(8),
		TGbondResultErrorTargetIsAlreadyBonded(9),
		TGbondAppErrorNoPotentialBondDelegate(10),
		TGbondResultTokenReleased(11),
		TGbondResultErrorUnSupportedHardware(12),
		TGbondResultErrorTargetHasWrongSN(13);
		
		private TGbondResult(int code) { }
	}
	
	/**
	 * Has no counterpart in SeagullEnumInfo.
	 */
	public enum TGConnectEvent
	{
    	Connect_Event_FailedSecurityNotInPlace(0),
    	Connect_Event_Connected(1),
    	Connect_Event_Bonded(2);
		
		private TGConnectEvent(int code) { }
	}
		
	public enum TGdownResult
	{
		TGdownResultNormal(0),
		TGdownResultError(1),
		TGdownResultDisconnect(2),
		TGdownResultNoFileFound(3),
		TGdownResultBatteryTooLowForDownload(4),
		TGdownResultDisconnectWriteFailed(5),
		TGdownResultWriteFailed(6),
		TGdownResultWriteTimeOut(7),
		TGdownResultErrorImproperImageFile(8);
		
		private TGdownResult(int code) { }
	}
	
	public enum TGeraseResult
	{
		/**
		 * PelicanEraseEndTask sends this constant with MSG_DATA_ERASED.
		 */
		TGeraseResultNormal(0),
		TGeraseResultError(1);
		
		private TGeraseResult(int code) { }
	}
	
	public enum TGsendResult
	{
		TGSendUnexpectedEvent(0),
		TGSendSuccess(1),
		TGSendFailedNoAcknowledgement(2),
		TGSendFailedDisconnected(3),
		TGSendSuccessTEST(4);
		
		private TGsendResult(int code) { }
	}
	
	public enum TGsyncResult
	{
		TGsyncResultNormal(0),
		TGsyncResultError(1),
		TGsyncResultDisconnect(2),
		TGsyncResultErrorFirmwareNotCompatible(3),
		TGsyncResultErrorTimeOut(4),
		TGsyncResultErrorBlankData(5),
		TGsyncResultErrorDataLost(6),
		TGsyncResultErrorFlashCorrupt(7),
		TGsyncResultAbort(8);
		
		private TGsyncResult(int code) { }
	}
	
	public enum TGecgResult
	{
		TGecgTerminatedNormally(0),
		TGecgTerminatedNoData(1),
		TGecgTerminatedDataStopped(2),
		TGecgTerminatedLostConnection(3),
		TGecgTerminatedAbort(4);
		
		private TGecgResult(int code) { }
	}
}
