/*
 * Maps four settings module ids to the title and full text of an in-app usage or legal document,
 * each stored as a Chinese and an English multi-line literal. title and body switch on the same
 * four ids and pass the chosen pair, together with the language, to CompendText.of. Any other id
 * gets an empty string instead of an error. isLegalDocument lets a caller test an id against that
 * same set before asking for text. Nothing is stored between calls, so they can come in any order,
 * and each call builds its string again.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppLanguage

/**
 * A stateless singleton: every function here depends only on its arguments, so it is safe to call
 * from anywhere without setup.
 */
object LegalDocumentContent {

    /**
     * Returns the heading for a document id. In every CompendText.of call in this object the
     * Chinese text comes before the English text, and new entries must keep that order. An id
     * outside the four documents falls to the else branch and returns "", so a caller that shows
     * the result without checking displays a blank heading rather than crashing.
     */
    fun title(id: SettingsModuleId, language: AppLanguage): String =
        when (id) {
            SettingsModuleId.TOKEN_USAGE_GUIDE -> CompendText.of(language, "Token 使用说明", "Token Usage Guide")
            SettingsModuleId.TERMS_OF_SERVICE -> CompendText.of(language, "服务使用协议", "Terms of Service")
            SettingsModuleId.PRIVACY_POLICY -> CompendText.of(language, "隐私保护政策", "Privacy Policy")
            SettingsModuleId.THIRD_PARTY_SHARING -> CompendText.of(language, "第三方信息共享清单", "Third-Party Sharing List")
            else -> ""
        }

    /**
     * Uses the same branches in the same order as title, but sends each id to a private builder
     * that returns the full document text. Ids without a document again return "". This means
     * body(id, language).isEmpty() matches !isLegalDocument(id) only while both lists name the
     * same ids.
     */
    fun body(id: SettingsModuleId, language: AppLanguage): String =
        when (id) {
            SettingsModuleId.TOKEN_USAGE_GUIDE -> tokenUsage(language)
            SettingsModuleId.TERMS_OF_SERVICE -> terms(language)
            SettingsModuleId.PRIVACY_POLICY -> privacy(language)
            SettingsModuleId.THIRD_PARTY_SHARING -> thirdParty(language)
            else -> ""
        }

    /**
     * This is a plain equality check against the four ids that title and body handle. When a
     * document is added or removed, update this list together with both when expressions.
     * Otherwise an id with text would be reported as not a document, or a reported document would
     * come back with empty text.
     */
    fun isLegalDocument(id: SettingsModuleId): Boolean =
        id == SettingsModuleId.TOKEN_USAGE_GUIDE ||
            id == SettingsModuleId.TERMS_OF_SERVICE ||
            id == SettingsModuleId.PRIVACY_POLICY ||
            id == SettingsModuleId.THIRD_PARTY_SHARING

    /**
     * Builds the guide that explains where Tokens are bought, which actions spend them, and the
     * billing ratio. Both languages are built on every call, and CompendText.of receives both
     * strings.
     */
    private fun tokenUsage(language: AppLanguage): String {
        // The content lines of each raw string begin at column zero, and the closing quotes sit
        // alone on an indented line. Because blank lines are ignored when trimIndent measures the
        // common indent, that indent is zero. So trimIndent only removes the empty first line
        // after the opening quotes and the whitespace-only last line. The result starts exactly at
        // the heading and ends at the last support line, with no leading or trailing newline.
        return CompendText.of(
            language,
            """
Token 使用说明

更新日期：2026年3月1日

一、充值入口（购买 Token）

1. 打开「设置」->「账号与余额」。
2. iOS 版本可通过「余额充值」购买 Token；Android 当前保留同一账号与余额展示，但暂不启用真实支付入口。
3. 游客模式可使用已分配或共享的钱包余额；登录后可在支持的 App 之间共享同一份 Token 余额。

二、Token 会在什么地方消耗

1. 首页点击「拍照或上传」，选择图片并生成图鉴卡片时，会消耗 Token。
2. 在图鉴详情页或编辑页点击「重新生成」时，会再次发起 AI 生成并消耗 Token。
3. 每次 AI 生成成功后，系统会按本次请求的实际模型 token 用量扣减账户余额。

三、使用了哪些 AI，调用倍率是多少

1. 本应用当前图鉴生成仅使用通义千问 Qwen（模型：qwen3-vl-flash）。
2. DeepSeek 不用于 compend 当前图鉴生成流程。
3. 调用倍率为 1:1：1 个模型 token = 扣除 1 个应用内 Token。
4. 计费逻辑基于实际模型 token 用量；生成前会做余额预检，避免余额不足时继续请求。

四、补充说明

1. Token 属于应用内使用额度，不可提现、不可转让。
2. 已消耗 Token 通常不支持退回（以法律法规与平台政策为准）。
3. 技术支持：https://maker.example/support/compend/
            """.trimIndent(),
            """
Token Usage Guide

Updated: March 1, 2026

1. Where to recharge or buy Tokens

1) Open Settings -> Account & Balance.
2) The iOS version can purchase Tokens from Balance Recharge. Android keeps the same account and balance display, but real payments are not enabled yet.
3) Guest mode can consume an assigned or shared wallet balance. After logging in, the same token balance can be shared across supported apps.

2. Where Tokens are consumed

1) On the main screen, tap Capture or Upload, select an image, and generate a compendium card.
2) In Entry Detail or Edit, tapping Regenerate triggers a new AI generation and consumes Tokens again.
3) After each successful AI generation, the account balance is deducted based on the actual model token usage for that request.

3. AI provider and call ratio

1) Current compend card generation uses Qwen only (model: qwen3-vl-flash).
2) DeepSeek is not used in the current compend card-generation flow.
3) Billing ratio is 1:1: 1 model token = 1 in-app Token.
4) Charging is based on actual model token usage; a balance pre-check is performed before the request.

4. Notes

1) Tokens are in-app usage credits and are non-cash, non-transferable.
2) Consumed Tokens are generally non-refundable, subject to applicable laws and platform policies.
3) Support: https://maker.example/support/compend/
            """.trimIndent(),
        )
    }

    /**
     * Builds the terms text. It has six numbered sections in both languages, and clause numbers
     * such as 1.1 or 3.2 are the same across the two versions.
     */
    private fun terms(language: AppLanguage): String {
        // The Chinese version uses curly quotation marks and the English version uses straight
        // double quotes. Inside a raw string neither needs escaping, but three double quotes in a
        // row would end the literal early. Raw strings still treat a dollar sign followed by a
        // name as a template, so such text would be replaced by a variable's value.
        return CompendText.of(
            language,
            """
服务使用协议

生效日期：2026年2月18日

欢迎使用 compend（以下简称“本应用”）。在使用本应用之前，请仔细阅读本服务使用协议（以下简称“本协议”）。当您开始使用本应用，即表示您已阅读、理解并同意受本协议约束。

一、服务说明

1.1 本应用是一款图鉴卡片制作工具。您可以拍照或上传图片，使用 AI 识别图片内容并生成图鉴卡片，并将卡片整理到图鉴书中。

1.2 本应用在识别用户上传图片并生成图鉴内容时，仅使用第三方 AI 服务：通义千问 Qwen（Qwen3-VL，经由阿里云百炼 DashScope 兼容接口）。本应用未使用其他 AI 服务（例如 DeepSeek）。

1.3 AI 生成内容可能存在误差或不完整。本应用不会对生成内容的准确性、完整性或适用性作出保证。您应自行判断并在必要时进行人工核验与编辑。

二、账号与登录

2.1 本应用提供游客模式与账号登录模式。游客模式下，本应用会使用设备绑定的应用标识符创建会话，用于提供基础服务与 Token 记账。

2.2 若您注册/登录账号，我们将收集并处理您的邮箱、密码以及可选昵称，用于完成身份验证、维护账户与提供跨设备/多 App 的 Token 余额服务（如适用）。

2.3 您应妥善保管您的账号与验证码/密码信息。因您自身原因导致的账号泄露或损失，由您自行承担责任。

三、Token 与付费服务

3.1 本应用使用 Token 作为 AI 识别与生成服务的计费单位。每次生成会消耗一定数量的 Token，消耗量可能随模型能力、输入内容与服务策略调整而变化。

3.2 Token 属于虚拟服务使用额度，不具备现金价值，不可转让、不可兑换。除法律法规或平台政策另有规定外，已消耗的 Token 不可退还。

3.3 Android 当前不启用真实支付入口；若未来开启，将通过应用内说明展示购买方式、到账规则与适用平台政策。

四、用户内容与合规使用

4.1 您对您上传的图片、输入的文本以及由此生成的内容承担责任。您应确保您对上传内容拥有合法权利或已获得必要授权，不得侵犯他人知识产权或其他合法权益。

4.2 您不得使用本应用从事任何违法违规行为，包括但不限于制作、传播违法内容，或试图干扰、破坏本应用与相关服务的正常运行。

4.3 请勿上传包含身份证号、银行卡号、密码、面部特征等敏感个人信息的图片或文本。若您上传敏感信息所造成的风险与后果，由您自行承担。

五、数据存储与备份

5.1 您的图鉴书、图鉴条目及图片通常存储在您的设备本地。本应用提供本地 JSON 备份导出/恢复功能，便于您自行管理数据。

5.2 在您发起 AI 识别/生成时，图片与必要的提示信息会通过网络发送至第三方 AI 服务提供方处理（详见“第三方信息共享清单”）。

六、联系我们

Email：developer@maker.example
技术支持：https://maker.example/support/compend/
删除账号：https://maker.example/delete-account/
            """.trimIndent(),
            """
Terms of Service

Effective Date: February 18, 2026

Welcome to compend (the "App"). Please read these Terms of Service (the "Terms") carefully before using the App. By using the App, you agree to be bound by these Terms.

1. Service Description

1.1 The App helps you create compendium cards. You can take or upload photos, use AI to identify image content and generate a compendium card, then organize cards into books.

1.2 For image understanding and content generation, the App only uses one third-party AI service: Qwen (Qwen3-VL) via Alibaba Cloud DashScope's OpenAI-compatible API. The App does not use other AI providers such as DeepSeek.

1.3 AI-generated output may be inaccurate or incomplete. We do not guarantee the accuracy, completeness, or suitability of generated content. You should verify and edit results as needed.

2. Accounts and Login

2.1 The App supports Guest mode and Account mode. In Guest mode, the App uses a device-bound app identifier to create a session for basic service and token accounting.

2.2 If you register or log in, we process your email, password, and optional nickname to authenticate you and provide account and token-balance services where applicable.

2.3 You are responsible for keeping your account credentials secure.

3. Tokens and Paid Services

3.1 The App uses Tokens as usage credits for AI identification and generation. Each generation consumes Tokens, and the amount may vary based on model capability, input, and service policy.

3.2 Tokens are virtual usage credits with no cash value. They are non-transferable and non-redeemable. Unless otherwise required by law or platform policy, consumed Tokens are non-refundable.

3.3 Android does not currently enable real payments. If payments are enabled later, the App will describe purchase methods, crediting rules, and applicable platform policies in-app.

4. User Content and Acceptable Use

4.1 You are responsible for the images and text you upload and the resulting content. You must have the necessary rights and must not infringe others' rights.

4.2 You must not use the App for illegal activities or attempt to disrupt the App or related services.

4.3 Do not upload sensitive personal information such as ID numbers, bank card numbers, passwords, or facial biometric data. You assume the risks if you do so.

5. Data Storage and Backup

5.1 Your books, entries, and images are typically stored locally on your device. The App provides local JSON backup export and restore features for you to manage your data.

5.2 When you request AI generation, the image and necessary prompt information will be sent over the network to the third-party AI provider for processing (see the Third-Party Sharing List).

6. Contact Us

Email: developer@maker.example
Support: https://maker.example/support/compend/
Account deletion: https://maker.example/delete-account/
            """.trimIndent(),
        )
    }

    /**
     * Builds the privacy policy. It covers what data is collected, how it is used and shared,
     * where it is stored, and how it is deleted, and both languages use the same six-section
     * structure.
     */
    private fun privacy(language: AppLanguage): String {
        // Edit the paired literals together. The section and clause numbers line up one to one
        // between Chinese and English, so adding a clause to only one language shifts the numbers
        // that readers of the two versions would cite.
        return CompendText.of(
            language,
            """
隐私保护政策

生效日期：2026年2月18日

我们非常重视您的隐私。本隐私保护政策说明 compend 如何收集、使用、存储与共享信息。若您不同意本政策的任何内容，请停止使用本应用。

一、我们收集哪些信息

1.1 账号信息（可选）：邮箱、密码、昵称（可选）。

1.2 会话与计费信息：认证 Token、钱包标识与 Token 余额、游客模式下设备绑定的应用标识符。

1.3 图鉴内容与图片：您创建的图鉴书、图鉴条目与图片通常存储在设备本地；当您发起 AI 识别/生成时，您选择的图片及必要提示信息会发送至第三方 AI 服务提供方处理。

二、我们如何使用信息

2.1 提供账号注册/登录、游客会话、Token 余额与计费服务。

2.2 保障服务安全与防滥用，例如必要的风控与故障排查。

2.3 处理您主动发起的 AI 识别/生成请求。

三、我们如何共享信息

3.1 第三方 AI 服务（Qwen / DashScope）：当您使用 AI 识别/生成功能时，图片与必要提示信息会通过网络发送至第三方 AI 服务提供方处理并返回结果。

3.2 Android 当前不启用真实支付入口；因此当前 Android 版本不会通过应用内购买流程向支付平台提交交易信息。

3.3 截至本政策生效日，本应用未集成第三方广告/统计 SDK。

四、数据存储与安全

4.1 本地数据：图鉴内容与图片通常存储在设备本地应用沙盒中；登录会话信息存储在本应用私有存储中。

4.2 备份：Android 备份仅导出到您选择的本地 JSON 文件及图片目录，不添加 iCloud 行为。

4.3 传输安全：本应用与服务器及第三方服务之间使用 HTTPS 等加密方式传输数据。

五、数据删除与您的权利

5.1 您可以在应用内删除图鉴书/图鉴条目；卸载本应用将删除设备本地数据（受系统机制影响）。

5.2 如需注销账号或删除服务器侧账号信息，您可以前往：https://maker.example/delete-account/

六、联系我们

Email：developer@maker.example
技术支持：https://maker.example/support/compend/
            """.trimIndent(),
            """
Privacy Policy

Effective Date: February 18, 2026

We take your privacy seriously. This Privacy Policy explains how compend collects, uses, stores, and shares information. If you do not agree with any part of this Policy, please stop using the App.

1. Information We Process

1.1 Account information (optional): email, password, and optional nickname.

1.2 Session and billing information: authentication token, wallet identifier and token balance, and a device-bound guest app identifier.

1.3 Compendium content and images: your books, entries, and images are typically stored locally on your device. When you request AI generation, the selected image and necessary prompt information are sent to the third-party AI provider for processing.

2. How We Use Information

2.1 To provide guest sessions, account services, token balance, and billing.

2.2 To maintain service security and prevent abuse, such as risk control and troubleshooting where necessary.

2.3 To process AI identification and generation requests that you initiate.

3. How We Share Information

3.1 Third-party AI service (Qwen / DashScope): when you use AI features, your image and necessary prompt information are transmitted to the third-party AI provider for processing and returned to you.

3.2 Android does not currently enable real payments, so the current Android version does not submit in-app purchase transaction information to a payment platform.

3.3 As of the effective date, the App does not integrate third-party advertising or analytics SDKs.

4. Data Storage and Security

4.1 Local storage: compendium content and images are typically stored in the app sandbox on your device. Login session information is stored in the app's private storage.

4.2 Backup: Android backups are exported only to the local JSON file and image folder you choose, without iCloud behavior.

4.3 Transport security: We use encrypted transport such as HTTPS between the App, our servers, and third-party services.

5. Deletion and Your Rights

5.1 You can delete books and entries within the App. Uninstalling the App will remove locally stored data, subject to Android system behavior.

5.2 To close your account or delete server-side account information, visit: https://maker.example/delete-account/

6. Contact Us

Email: developer@maker.example
Support: https://maker.example/support/compend/
            """.trimIndent(),
        )
    }

    /**
     * Builds the third-party sharing list. It names the single outside service that receives data,
     * the kinds of data sent, the purpose, and the transport used.
     */
    private fun thirdParty(language: AppLanguage): String {
        // Unlike the other documents, section 1.1 here uses hyphen-led lines inside the numbered
        // clause. trimIndent leaves those hyphens at column zero, so they show exactly as written.
        // The English heading line in this body is longer than the English string that title
        // returns for the same id.
        return CompendText.of(
            language,
            """
第三方信息共享清单

生效日期：2026年2月18日

本清单用于说明 compend 在提供功能时可能与哪些第三方共享哪些信息。我们仅在实现功能所必需的范围内共享信息。

一、通义千问 Qwen（阿里云百炼 DashScope，AI 服务提供商）

1.1 共享的信息类型（在您发起 AI 识别/生成时）：
- 用户选择上传/拍摄的图片
- 生成所需的提示信息（例如语言、模板、用户指定名称等）
- 不包含您的账号密码等敏感认证信息

1.2 共享目的：识别图片内容并生成图鉴卡片（名称与说明）。

1.3 共享方式：通过 HTTPS API 调用向 DashScope 兼容接口发送数据并接收结果。

二、支付与交易服务

Android 当前不启用真实支付入口，因此当前 Android 版本不会通过应用内购买流程向支付平台共享交易信息。

三、其他说明

3.1 除上述第三方外，截至本清单生效日，本应用未集成第三方广告/统计 SDK。

3.2 请勿上传包含敏感个人信息的图片或文本。若您上传敏感信息，相关风险与后果由您自行承担。

四、联系我们

Email：developer@maker.example
技术支持：https://maker.example/support/compend/
删除账号：https://maker.example/delete-account/
            """.trimIndent(),
            """
Third-Party Information Sharing List

Effective Date: February 18, 2026

This list explains what information compend may share with third parties to provide functionality. We only share information to the extent necessary.

1. Qwen (Alibaba Cloud DashScope, AI Service Provider)

1.1 Information shared when you request AI processing:
- The image you choose to upload or capture
- Necessary prompt information, such as language, template, or user-provided preferred name
- This does not include sensitive credentials such as your account password

1.2 Purpose: identify image content and generate compendium cards with names and descriptions.

1.3 Method: HTTPS API calls to DashScope's OpenAI-compatible endpoint to send data and receive results.

2. Payments and Transactions

Android does not currently enable real payments, so the current Android version does not share in-app purchase transaction information with a payment platform.

3. Notes

3.1 Except for the above, as of the effective date, the App does not integrate third-party advertising or analytics SDKs.

3.2 Do not upload sensitive personal information in images or text. You assume the risks if you do so.

4. Contact

Email: developer@maker.example
Support: https://maker.example/support/compend/
Account deletion: https://maker.example/delete-account/
            """.trimIndent(),
        )
    }
}
