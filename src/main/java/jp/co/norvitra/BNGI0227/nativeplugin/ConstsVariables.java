package jp.co.norvitra.BNGI0227.nativeplugin;

/** 定数＆クラス共通変数等 */
public class ConstsVariables {

	/**
	 * Passed to the billing helper's enableDebugLogging in UnityGooglePlayPaymment, so it controls
	 * that helper's logging. It does not follow BuildConfig.DEBUG.
	 */
	public static final boolean DEBUG = false;

	/** リクエストの進行状態 : 実行待ち */
	public static final int GP_REQUEST_WAIT = -1;

	/** リクエストの進行状態 : 正常終了 */
	public static final int GP_REQUEST_COMPLEATE = 0;

	/** リクエストの進行状態 : リストア中 */
	public static final int GP_REQUEST_RESTORE = 1;

	/** リクエストの進行状態 : エラー */
	public static final int GP_REQUEST_ERROR = 2;

	/** エラーコード : 不明なエラー */
	public static final int GP_ERROR_UNKNOWN = 0;

	/** エラーコード : 正常終了（ユーザーキャンセルなし） */
	public static final int GP_ERROR_NONE = -1;

	/** エラーコード : 不正な支払い */
	public static final int GP_ERROR_CLIENT_INVALID = 1;

	/** エラーコード : 支払いのキャンセル */
	public static final int GP_ERROR_CANCELLED = 2;

	/** エラーコード : 未定義のアイテム */
	public static final int GP_ERROR_INVALID_ITEM = 3;

	/** エラーコード : 許可されていない */
	public static final int GP_ERROR_NOT_ARROWED = 4;

	/** エラーコード : 不正なレシート */
	public static final int GP_ERROR_RECEIPT_INVALID = 5;

}
