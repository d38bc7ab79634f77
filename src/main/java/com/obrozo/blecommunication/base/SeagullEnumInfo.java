/*
 * Holds the Seagull counterparts of the Pelican result enums, without a connect-event enum but
 * with pedometry activity types, sleep init reasons and sleep phases. As in PelicanEnumInfo, the
 * constructors drop their int codes and leave only name and ordinal. Looking up a received code
 * with values()[code] works only where codes run 0, 1, 2 without gaps.
 */
package com.obrozo.blecommunication.base;

public class SeagullEnumInfo
{
	/**
	 * Codes jump from 1 to 4, 6, 107 and beyond while ordinals run 0 to 7; a raw 107 used as an
	 * index into values() is out of bounds, since the enum has eight constants.
	 */
	public enum TGBleExceptionEvent{
		TGBleUnexpectedEvent(0),
		TGBleTestingEvent(1),
 		TGBleUserBirthDateRejected_AgeOutOfRange(4),
		TGBleStepGoalRejected_OutOfRange(6),
		TGBleCurrentCountRequestTimedOut(107),
		TGBleHistoryCorruptErased(202),
		TGBleReInitializedNeedAlarmAndGoalCheck(301),
		TGBleNonRepeatingAlarmMayBeStaleCheckAlarmConfiguration(302);
		
		private TGBleExceptionEvent(int code) { }
	}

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
		/**
		 * Named differently from Pelican's code-8 constant, TGdownResultErrorImproperImageFile, so
		 * mapping the two enums by name() fails for this value.
		 */
		TGdownResultErrorInvalidImageFile(8);
		
		private TGdownResult(int code) { }
	}

	public enum TGeraseResult
	{
		/**
		 * SeagullEraseTimeout sends this constant with MSG_DATA_ERASED.
		 */
		TGeraseResultNormal(0),
		TGeraseResultError(1);
		
		private TGeraseResult(int code) { }
	}

	public enum TGpedometryActivityType
	{
		TG_ACT_MOT_MVT_TYPE_UNKNOWN(0),
		TG_ACT_MOT_MVT_TYPE_WALKING(1),
		TG_ACT_MOT_MVT_TYPE_RUNNING(2),
		/**
		 * Written as 7 but has ordinal 3, since codes 3 to 6 have no constant.
		 */
		TG_ACT_MOT_MVT_TYPE_SEDENTARY(7);
		
		private TGpedometryActivityType(int code) { }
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

	public enum TGsleepInitReason
	{
		TGsleepWakeButton(0),
		TGsleepSleepButton(1),
		TGsleepDailyReset(2),
		TGsleepErase(3),
		TGsleepInitialized(4);
		
		private TGsleepInitReason(int code) { }
	}

	public enum TGsleepPhaseType
	{
		/**
		 * Codes 0 to 4 match ordinals, so this enum and TGsleepInitReason can be indexed directly
		 * by code.
		 */
		TG_ACT_MOT_SLEEP_PHASE_UNKNOWN(0),
		TG_ACT_MOT_SLEEP_PHASE_RESTLESS(1),
		TG_ACT_MOT_SLEEP_PHASE_LIGHT(2),
		TG_ACT_MOT_SLEEP_PHASE_DEEP(3),
		TG_ACT_MOT_SLEEP_PHASE_WALK_AFTER_ONSET(4);
		
		private TGsleepPhaseType(int code) { }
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
