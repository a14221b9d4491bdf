/*
 * Returns the app's fixed UI text in Simplified Chinese or English, with the caller passing the
 * current AppLanguage into each accessor. Every accessor reaches of, directly or through another
 * accessor, and of holds both translations and returns one of them. No state is kept and nothing
 * is read from resources or files, so accessors can be called from anywhere in any order. A few
 * accessors build text from arguments such as counts, balances or attribute names, or pick a
 * variant by a flag or an AuthSheetMode, before reaching of. Adding a string means adding a
 * function here with both versions.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppLanguage

/**
 * 全局静态文案映射中枢。
 *
 * 覆盖范围：
 *  - 可见 UI 文案（按钮、标签、标题、提示、错误）
 *  - UI 弹窗与动作选项
 *
 * 每条文案同时给出简体中文与英文版本，通过 language 参数选择；
 * 非简体中文的语言一律使用英文。
 */
object CompendText {
    /**
     * The choice is a single equality test against AppLanguage.ZH_HANS, so any other value,
     * including any language later added to the enum, gets the en argument; for example
     * of(ZH_HANS, "取消", "Cancel") returns "取消", and any other language returns "Cancel". Both
     * arguments are evaluated before the test, so interpolated text is built for both languages on
     * every call.
     */
    fun of(
        language: AppLanguage,
        zhHans: String,
        en: String,
    ): String = if (language == AppLanguage.ZH_HANS) zhHans else en

    // ── 通用动作 ─────────────────────────────────────────────
    fun commonCancel(language: AppLanguage) = of(language, "取消", "Cancel")
    /**
     * Besides its own callers, this is the title entryComposerPrimaryActionTitle returns for a
     * locked book, so rewording it also changes that button.
     */
    fun commonAdd(language: AppLanguage) = of(language, "添加", "Add")
    fun commonClose(language: AppLanguage) = of(language, "关闭", "Close")
    fun commonBack(language: AppLanguage) = of(language, "返回", "Back")
    fun commonCreate(language: AppLanguage) = of(language, "创建", "Create")
    fun commonDelete(language: AppLanguage) = of(language, "删除", "Delete")
    fun commonDone(language: AppLanguage) = of(language, "完成", "Done")
    fun commonEdit(language: AppLanguage) = of(language, "编辑", "Edit")
    fun commonSave(language: AppLanguage) = of(language, "保存", "Save")

    // ── 录入页 ───────────────────────────────────────────────
    fun captureButton(language: AppLanguage) = of(language, "拍照或上传", "Capture or Upload")
    fun capturePickSource(language: AppLanguage) = of(language, "选择图片来源", "Choose an image source")
    fun captureCamera(language: AppLanguage) = of(language, "拍照", "Take Photo")
    fun capturePhotoLibrary(language: AppLanguage) = of(language, "从相册选择", "Photo Library")
    /**
     * The Chinese ends with the full-width stop 。 and the English with a period; the other
     * sentence-style messages in this object follow the same punctuation split.
     */
    fun cameraPermissionDenied(language: AppLanguage) = of(language, "未授予相机权限。", "Camera permission was not granted.")

    // ── 图鉴书上下文菜单、删除确认 ───────────────────────────
    fun bookContextEdit(language: AppLanguage) = of(language, "编辑图鉴书", "Edit Book")
    fun bookContextDelete(language: AppLanguage) = of(language, "删除图鉴书", "Delete Book")
    fun deleteConfirmTitle(language: AppLanguage) = of(language, "确认删除", "Confirm Delete")
    /**
     * The warning text only describes the cascade to the book's entries; this object deletes
     * nothing.
     */
    fun deleteBookConfirm(language: AppLanguage) = of(
        language,
        "删除该图鉴书后，其包含的图鉴条目也会被删除。",
        "Deleting this book will also remove all entries inside it.",
    )
    /**
     * This is shown after the user confirms deleting the Unnamed Tome, which deleteBook refuses.
     */
    fun unnamedBookProtected(language: AppLanguage) = of(language, "未知之书不可删除", "Unnamed Tome cannot be deleted")

    // ── 创建 / 编辑图鉴书 ───────────────────────────────────
    fun newBookTitle(language: AppLanguage, isNew: Boolean) = of(
        language,
        if (isNew) "新建图鉴书" else "编辑图鉴书",
        if (isNew) "New Book" else "Edit Book",
    )
    fun newBookName(language: AppLanguage) = of(language, "书名", "Book Name")
    fun newBookNamePlaceholder(language: AppLanguage) = of(language, "例如：食物图鉴", "e.g. Food Almanac")
    fun newBookCover(language: AppLanguage) = of(language, "封面", "Cover")
    /**
     * The two languages are not word-for-word here: the Chinese reuses 图鉴书, while the English says
     * "Compendium" rather than "Book".
     */
    fun newBookPreview(language: AppLanguage) = of(language, "图鉴书", "Compendium")
    fun coverChoosePhoto(language: AppLanguage) = of(language, "从相册选择封面", "Choose Cover from Photos")
    fun coverTakePhoto(language: AppLanguage) = of(language, "拍摄封面", "Take Cover Photo")
    fun coverRemove(language: AppLanguage) = of(language, "移除封面", "Remove Cover")

    // ── 图片裁剪 ───────────────────────────────────────────
    fun coverCropTitle(language: AppLanguage) = of(language, "裁剪图鉴书封面", "Crop Book Cover")
    fun entryCropTitle(language: AppLanguage) = of(language, "裁剪图鉴图片", "Crop Entry Image")
    fun cropHintCover(language: AppLanguage) = of(language, "拖动与缩放图片，让主体落在取景框内", "Drag and zoom so the subject fits inside the frame")
    fun cropRotateLeft(language: AppLanguage) = of(language, "向左旋转", "Rotate Left")
    fun cropRotateRight(language: AppLanguage) = of(language, "向右旋转", "Rotate Right")

    // ── 图鉴书额外属性管理 ──────────────────────────────────
    fun bookExtraAttributesSection(language: AppLanguage) = of(language, "额外属性", "Extra Attributes")
    fun bookExtraAttributesEmpty(language: AppLanguage) = of(
        language,
        "尚未添加额外属性。添加后，这本书里的图鉴可自动生成并展示对应属性。",
        "No extra attributes yet. Once added, entries in this book can generate and show matching attribute content.",
    )
    fun bookExtraAttributeOrderHint(language: AppLanguage) = of(
        language,
        "长按左侧把手拖动调整顺序。",
        "Press and hold the handle to reorder.",
    )
    fun bookExtraAttributeNamePlaceholder(language: AppLanguage) = of(language, "例如：种", "e.g. Species")
    fun bookExtraAttributeAdd(language: AppLanguage) = of(language, "新增属性", "Add Attribute")
    /**
     * Only the message text for the empty-name and duplicate-name cases lives here; this object
     * performs neither check.
     */
    fun bookExtraAttributeValidationEmpty(language: AppLanguage) = of(
        language,
        "额外属性名称不能为空。",
        "Attribute names cannot be empty.",
    )
    fun bookExtraAttributeValidationDuplicate(language: AppLanguage) = of(
        language,
        "同一本图鉴书内的额外属性名称不能重复。",
        "Attribute names in the same book must be unique.",
    )
    fun bookExtraAttributeBackfillConfirmTitle(language: AppLanguage) = of(
        language,
        "补全已有图鉴属性",
        "Backfill Existing Entries",
    )
    /**
     * entryCount and estimatedTokens are inserted by plain Int-to-String conversion, with no digit
     * grouping or plural handling; 12 entries and 3600 tokens give "...for 12 existing entries in
     * this book. Estimated maximum cost: 3600 Tokens."
     */
    fun bookExtraAttributeBackfillConfirmMessage(
        language: AppLanguage,
        entryCount: Int,
        estimatedTokens: Int,
    ) = of(
        language,
        "本次保存会为这本书中已有的 $entryCount 条图鉴批量补全属性，预计最多消耗 $estimatedTokens Token。",
        "Saving now will batch-fill attributes for $entryCount existing entries in this book. Estimated maximum cost: $estimatedTokens Tokens.",
    )
    fun bookExtraAttributeBackfillLoading(language: AppLanguage) = of(
        language,
        "正在补全这本书的额外属性...",
        "Backfilling extra attributes for this book...",
    )
    /**
     * Takes the same completed/total pair as bookExtraAttributeBackfillPartial but has no prefix
     * or trailing stop; 3 and 10 give "Completed 3 / 10".
     */
    fun bookExtraAttributeBackfillProgress(
        language: AppLanguage,
        completed: Int,
        total: Int,
    ) = of(language, "已完成 $completed / $total", "Completed $completed / $total")
    fun bookExtraAttributeBackfillPartial(
        language: AppLanguage,
        completed: Int,
        total: Int,
    ) = of(
        language,
        "额外属性补全已完成 $completed / $total。",
        "Extra-attribute backfill completed $completed / $total.",
    )

    // ── 条目上下文、编辑、删除 ───────────────────────────────
    fun entryContextEdit(language: AppLanguage) = of(language, "编辑条目", "Edit Entry")
    fun entryContextDelete(language: AppLanguage) = of(language, "删除条目", "Delete Entry")
    fun deleteEntryConfirm(language: AppLanguage) = of(language, "确定删除该图鉴条目吗？", "Delete this entry?")
    fun entryAddTo(language: AppLanguage) = of(language, "添加到", "Add To")
    /**
     * A locked book yields commonAdd's "Add"/"添加", and an unlocked one yields entryAddTo's "Add
     * To"/"添加到"; the else branch covers the false case, so the when always returns one of the two.
     */
    fun entryComposerPrimaryActionTitle(
        language: AppLanguage,
        isBookLocked: Boolean,
    ) = when {
        isBookLocked -> commonAdd(language)
        else -> entryAddTo(language)
    }
    fun entryExtraAttributesTitle(language: AppLanguage) = of(language, "额外属性", "Extra Attributes")
    fun entryExtraAttributePlaceholder(language: AppLanguage) = of(language, "输入属性内容", "Enter attribute details")
    fun entryDetailAttributePanelTitle(language: AppLanguage) = of(language, "属性数据", "Attribute Data")
    fun entryRegenerate(language: AppLanguage) = of(language, "重新生成", "Regenerate")
    fun entryDelete(language: AppLanguage) = of(language, "删除条目", "Delete Entry")

    // ── 浏览分页 / 搜索 ─────────────────────────────────────
    fun previousEntry(language: AppLanguage) = of(language, "查看上一张", "View Previous")
    fun nextEntry(language: AppLanguage) = of(language, "查看下一张", "View Next")
    fun searchClear(language: AppLanguage) = of(language, "清空搜索", "Clear search")

    // ── 错误消息（运行时）──────────────────────────────────
    fun imageEncodeError(language: AppLanguage) = of(
        language,
        "图片编码失败，请更换图片后重试。",
        "Image encoding failed. Try another image.",
    )
    fun emailAlreadyRegistered(language: AppLanguage) = of(
        language,
        "该邮箱已注册。",
        "Email already registered.",
    )
    /**
     * required is an Int and balance a Long, and both are interpolated as plain numbers; with
     * required 30 and balance 12 the English reads "Insufficient token balance (need 30, have
     * 12)."
     */
    fun insufficientBalance(
        language: AppLanguage,
        required: Int,
        balance: Long,
    ) = of(
        language,
        "Token 余额不足（需要 $required，当前 $balance）。",
        "Insufficient token balance (need $required, have $balance).",
    )
    /**
     * The Chinese list is joined with the enumeration comma 、 and the English with ", ". Because
     * of returns the Chinese text only for ZH_HANS, the Chinese result always uses 、. For
     * ["Species", "Habitat"] the English reads "Missing: Species, Habitat. Please retry." An empty
     * list leaves nothing between the colon and the stop.
     */
    fun incompleteExtraAttributes(
        language: AppLanguage,
        missingNames: List<String>,
    ) = of(
        language,
        "额外属性补全不完整，缺少：${missingNames.joinToString(if (language == AppLanguage.ZH_HANS) "、" else ", ")}。请重试。",
        "Extra-attribute generation was incomplete. Missing: ${missingNames.joinToString(", ")}. Please retry.",
    )

    fun settingsTitle(language: AppLanguage) = of(language, "设置", "Settings")

    // ── 账号状态 / 标签 ─────────────────────────────────────
    fun accountStatusConnecting(language: AppLanguage) = of(language, "连接中", "Connecting")
    /**
     * Labels for the guest and logged-in account states; only the wording is defined here, not how
     * a state is detected.
     */
    fun accountStatusGuest(language: AppLanguage) = of(language, "未登录", "Not logged in")
    fun accountStatusUser(language: AppLanguage) = of(language, "已登录", "Logged in")
    fun accountNicknameUnset(language: AppLanguage) = of(language, "未设置", "Not set")

    // ── 备份（结果提示）────────────────────────────────────
    fun backupExportSuccess(language: AppLanguage) = of(language, "备份导出成功。", "Backup exported successfully.")
    fun backupRestoreSuccess(language: AppLanguage) = of(language, "备份恢复成功。", "Backup restored successfully.")

    // ── 批量导出 ───────────────────────────────────────────
    fun batchExportSuccess(language: AppLanguage) = of(language, "图片与 JSON 批量导出成功。", "Images and JSON exported successfully.")
    /**
     * The subtitle describes the output as a compendium.json file plus an images folder; this
     * object only describes that layout and writes nothing.
     */
    fun batchExportSubtitle(language: AppLanguage) = of(language, "与 iOS 的批量导出一致：compendium.json + images 文件夹。", "Matches the iOS batch export: compendium.json + images folder.")

    // ── 恢复备份弹窗 ──────────────────────────────────────
    fun restoreBackupTitle(language: AppLanguage) = of(language, "恢复备份？", "Restore Backup?")
    /**
     * The message says login state survives a restore; that is a statement in the text, not
     * something this object enforces.
     */
    fun restoreBackupMessage(language: AppLanguage) = of(
        language,
        "恢复会用备份文件替换当前本地图鉴数据，并写入备份内的图片。账号登录状态不会被备份覆盖。",
        "Restoring replaces the local compendium data with the backup and writes its images. Account login state is not overwritten.",
    )
    fun restoreBackupAction(language: AppLanguage) = of(language, "恢复", "Restore")

    // ── 通用按钮 ──────────────────────────────────────────
    fun legalOpenSupport(language: AppLanguage) = of(language, "打开支持页", "Open Support")

    // ── Auth 子支页（标题 / 字段 / 提示 / 按钮）──────────
    fun authTitle(language: AppLanguage, mode: AuthSheetMode) = when (mode) {
        // This when is an expression with no else, so it compiles only while these three branches
        // cover every AuthSheetMode value; adding a mode requires a branch here and in
        // authSubmitTitle.
        AuthSheetMode.LOGIN -> of(language, "账号登录", "Log In")
        AuthSheetMode.REGISTER -> of(language, "账号注册", "Create Account")
        AuthSheetMode.VERIFY -> of(language, "验证码登录", "Verify Code")
    }

    fun accountEmail(language: AppLanguage) = of(language, "邮箱", "Email")
    /**
     * Identical in both languages, so of returns the same sample address whatever the language.
     */
    fun accountEmailPlaceholder(language: AppLanguage) = of(language, "name@example.com", "name@example.com")

    fun accountPassword(language: AppLanguage) = of(language, "密码", "Password")
    /**
     * The six-character minimum appears only in this hint; no length is checked here.
     */
    fun accountPasswordPlaceholder(language: AppLanguage) = of(language, "至少 6 位", "At least 6 characters")

    fun accountNicknameOptional(language: AppLanguage) = of(language, "昵称（可选）", "Nickname (Optional)")
    fun accountNicknamePlaceholder(language: AppLanguage) = of(language, "例如：林克", "e.g. Link")

    fun accountVerificationCode(language: AppLanguage) = of(language, "验证码", "Verification Code")
    fun accountVerificationCodePlaceholder(language: AppLanguage) = of(language, "输入邮箱验证码", "Enter email code")

    fun accountCodeSent(language: AppLanguage) = of(language, "验证码已发送，请查收邮箱。", "Verification code sent. Please check your email.")
    fun accountResendCode(language: AppLanguage) = of(language, "重新发送验证码", "Resend Code")
    fun accountBackToPassword(language: AppLanguage) = of(language, "返回密码输入", "Back to Password")
    fun accountBackToRegister(language: AppLanguage) = of(language, "返回修改资料", "Back to Edit Info")

    fun accountAuthTip(language: AppLanguage) = of(language, "登录后可在多个 App 之间共享同一份 Token 余额。", "After logging in, you can share one token balance across multiple apps.")
    fun accountAuthCodeTip(language: AppLanguage) = of(language, "验证码已发送到邮箱，请在有效期内完成验证。", "A code was sent to your email. Verify before it expires.")

    fun accountCodeResent(language: AppLanguage) = of(language, "验证码已重新发送。", "Verification code resent.")
    fun accountConnecting(language: AppLanguage) = of(language, "正在连接账号...", "Connecting...")

    /**
     * pendingVerificationMode defaults to mode, so it changes the result only when mode is VERIFY
     * and the caller passes it explicitly.
     */
    fun authSubmitTitle(
        language: AppLanguage,
        mode: AuthSheetMode,
        pendingVerificationMode: AuthSheetMode = mode,
    ) = when (mode) {
        // Both LOGIN and REGISTER submit by requesting a code, so they share one label.
        AuthSheetMode.LOGIN, AuthSheetMode.REGISTER -> of(language, "发送验证码", "Send Code")
        AuthSheetMode.VERIFY -> when {
            // For VERIFY, the label depends on which flow requested the code: a pending REGISTER
            // gives "Verify & Register", and any other value, including the default VERIFY, gives
            // "Verify & Log In".
            pendingVerificationMode == AuthSheetMode.REGISTER -> of(language, "验证并注册", "Verify & Register")
            else -> of(language, "确认登录", "Verify & Log In")
        }
    }

    // ── 设置中法律类模块摘要（未单独列出的模块使用通用文案）──
    fun settingsLegalSummary(
        language: AppLanguage,
        id: SettingsModuleId,
    ) = when (id) {
        // Four module ids get their own summary; the else branch gives every other
        // SettingsModuleId one generic sentence, and it is also what lets this when expression
        // compile without listing every id.
        SettingsModuleId.TOKEN_USAGE_GUIDE -> of(language, "Token 用于 AI 图鉴生成、补全与重生成。安卓端沿用 iOS 的账号余额与消耗规则。", "Tokens are used for AI card generation, completion, and regeneration. Android follows the same account balance and usage rules as iOS.")
        SettingsModuleId.TERMS_OF_SERVICE -> of(language, "使用 Compend 即表示你同意遵守 Fabrikam 服务条款，包括账号、内容、AI 输出与服务可用性的相关约定。", "Using Compend means you agree to Fabrikam terms covering accounts, content, AI output, and service availability.")
        SettingsModuleId.PRIVACY_POLICY -> of(language, "Compend 会处理账号、设备会话、本地图鉴内容和你主动上传用于 AI 生成的图片；安卓端备份仅保存到你选择的本地文件。", "Compend processes account, device session, local compendium data, and images you upload for AI generation; Android backups are saved only to files you choose.")
        SettingsModuleId.THIRD_PARTY_SHARING -> of(language, "AI 生成、账号服务和网站支持可能涉及必要的第三方基础服务；我们会尽量减少数据共享范围。", "AI generation, account services, and support pages may use necessary third-party infrastructure; data sharing is kept limited.")
        else -> of(language, "该模块与 iOS Compendium 保持一致。", "This module follows iOS Compendium.")
    }

    // ── 首次启动服务与隐私确认 ──────────────────────────────
    fun firstRunLegalTitle(language: AppLanguage) = of(language, "服务与隐私说明", "Terms & Privacy")
    /**
     * The Chinese wraps the two document names in 《》 title marks, while the English marks them
     * with capitals instead.
     */
    fun firstRunLegalDescription(language: AppLanguage) = of(
        language,
        "第一次使用前，请阅读并同意《服务使用协议》与《隐私保护政策》。Compend 会处理账号、设备会话、本地图鉴内容，以及你主动上传用于 AI 生成的图片。",
        "Before using Compend, please review and agree to the Terms of Service and Privacy Policy. Compend processes account data, device sessions, local compendium content, and images you upload for AI generation.",
    )
    /**
     * The text tells the user that agreeing continues account restoration; this object does not
     * run or order those steps.
     */
    fun firstRunLegalAgreement(language: AppLanguage) = of(
        language,
        "同意后会继续恢复账号状态并进入应用。",
        "After you agree, Compend will continue restoring your account state and open the app.",
    )
    fun firstRunViewTerms(language: AppLanguage) = of(language, "查看服务协议", "View Terms")
    fun firstRunViewPrivacy(language: AppLanguage) = of(language, "查看隐私政策", "View Privacy Policy")
    /**
     * The agree and disagree labels are plain strings; what each choice does is decided outside
     * this object.
     */
    fun firstRunAgree(language: AppLanguage) = of(language, "同意并继续", "Agree and Continue")
    fun firstRunDisagree(language: AppLanguage) = of(language, "不同意", "Disagree")
}
