/*
 * Supplies the Arabic text for the app's user-facing labels as one singleton whose members are
 * fixed string literals overriding properties of SeemaStrings. Any abstract property of that
 * contract left without an override here would stop the object compiling, so a label added to the
 * contract needs an Arabic line as well. The values are plain text with no format placeholders, so
 * counts, times and names shown beside them must be joined on outside this object. Many members
 * hold the same text, yet each stays its own property, so editing one leaves the others unchanged.
 */
package com.evnovia.app.core.designsystem

/**
 * As a Kotlin object it is created once, on first access, and each property is assigned at that
 * point; since all are vals holding literals, the text never changes while the app runs.
 */
object ArabicSeemaStrings : SeemaStrings {
    /**
     * Reports which language the table holds; the text below is Arabic, so this value and the
     * strings have to agree.
     */
    override val language = SeemaLanguage.AR

    /**
     * The brand word is also typed out inside many other strings, such as heroWelcomeTitle,
     * maintenanceTitle, tvBackExitPrompt and playerSubExternalBadge, so changing brandName does
     * not change those.
     */
    override val brandName = "سيما"
    override val brandTagline = "سينما عربية وعالمية بلا حدود"

    /**
     * Holds the same text as libraryTitle, but the two are separate properties and can be edited
     * apart.
     */
    override val tabHome = "الرئيسية"
    override val tabSearch = "بحث"
    override val tabLibrary = "مكتبتي"
    override val tabDownloads = "التحميلات"
    override val tabProfile = "حسابي"

    override val guestModeBadge = "بدون حساب"
    /**
     * The Latin "VIP" inside Arabic text forms a left-to-right run under Unicode bidirectional
     * layout, so in a right-to-left line it shows at the left end, after the Arabic word.
     */
    override val vipActiveBadge = "عضوية VIP"
    override val freePlanBadge = "الباقة المجانية"
    override val activeSourcesLabel = "مصادر نشطة"
    override val refresh = "تحديث"
    override val retry = "إعادة المحاولة"
    override val close = "إغلاق"
    override val cancel = "إلغاء"
    override val back = "رجوع"
    /**
     * Same text as libraryResetFilters; a change to one does not carry over to the other.
     */
    override val viewAllAction = "عرض الكل"

    /**
     * Identical to authTitle; both spell out the brand word rather than using brandName.
     */
    override val heroWelcomeTitle = "أهلاً بك في سيما"
    override val heroWelcomeSubtitle = "أحدث الأفلام والمسلسلات العربية والعالمية بجودة عالية في مكان واحد."
    override val heroPlayAction = "شاهد الآن"
    override val heroDetailsAction = "التفاصيل"
    /**
     * heroSignInCta, signInOrSyncCta and signInButton all hold the same text as three separate
     * literals.
     */
    override val heroSignInCta = "تسجيل الدخول"

    override val homeSectionsTitle = "اكتشف"
    /**
     * The sentence tells the user to pull down or press the word held by refresh; if that label
     * changes, this sentence keeps the old word.
     */
    override val homeSectionsEmpty = "جارٍ تجهيز المحتوى. اسحب للأسفل أو اضغط تحديث."
    override val continueWatchingLocalTitle = "متابعة المشاهدة"
    override val tvModeIndicator = "TV"

    override val searchTitle = "البحث"
    override val searchPlaceholder = "ابحث عن فيلم، مسلسل، أو أنمي..."
    /**
     * Same text as audioFilterAll.
     */
    override val filterAll = "الكل"
    /**
     * Filter labels are plural, for example "أفلام", while the matching mediaType values are
     * singular, such as "فيلم"; filterAnime and filterLive read the same as their mediaType
     * counterparts.
     */
    override val filterMovies = "أفلام"
    override val filterSeries = "مسلسلات"
    override val filterAnime = "أنمي"
    override val filterLive = "بث مباشر"
    override val searchFoundationNotice = "ابحث فوراً في جميع الأفلام والمسلسلات والأنمي."

    override val libraryTitle = "مكتبتي"
    override val libraryGuestPromptTitle = "احفظ مكتبتك على كل أجهزتك"
    override val libraryGuestPromptBody = "سجّل دخولك لمزامنة محفوظاتك ومتابعة المشاهدة تلقائياً بين الهاتف والتلفزيون."
    /**
     * Despite the Count in its name, the value is only a label with no number in it, so any count
     * is shown next to it; librarySavedCount works the same way, and libraryFilterHistory holds
     * identical text.
     */
    override val libraryWatchHistoryCount = "سجل المشاهدة"
    override val librarySavedCount = "المحفوظات"
    override val libraryEmptyTitle = "مكتبتك فارغة حالياً"
    override val libraryEmptyBody = "احفظ أفلامك ومسلسلاتك المفضلة لتجدها منظمة هنا في أي وقت."
    override val libraryEmptyFilteredTitle = "لا توجد عناصر في هذا التصنيف"
    override val libraryEmptyFilteredBody = "جرّب فلتر آخر أو استعرض جميع العناصر المحفوظة."
    override val libraryResetFilters = "عرض الكل"
    override val libraryFilterHistory = "سجل المشاهدة"
    override val syncNow = "مزامنة الآن"
    override val syncedToCloud = "متزامن تلقائياً"
    /**
     * Contains no figure, so the number of pending items has to be shown beside it.
     */
    override val syncPendingLabel = "عناصر بانتظار المزامنة"

    override val downloadsTitle = "التحميلات"
    override val downloadsVipUnlockedTitle = "التحميل بدون إنترنت مفعّل"
    override val downloadsVipUnlockedBody = "يمكنك تحميل الأفلام والحلقات مع الترجمة العربية ومشاهدتها في أي وقت بدون إنترنت."
    override val downloadsVipLockedTitle = "ميزة لمشتركي VIP"
    override val downloadsVipLockedBody = "قم بترقية باقتك إلى VIP لتحميل الأفلام والحلقات ومشاهدتها بدون إنترنت وبلا إعلانات."
    override val downloadsMaxQualityLabel = "أقصى جودة متاحة"
    /**
     * downloadAction, downloadedAction and downloadingAction label the not-started, finished and
     * in-progress states; downloadingAction holds the same text as downloadsActiveSection.
     */
    override val downloadAction = "تحميل"
    override val downloadedAction = "تم التحميل"
    override val downloadingAction = "جارٍ التحميل"
    override val downloadSelectQualityTitle = "اختر جودة التحميل"
    override val downloadResolvingStreams = "جارٍ تجهيز روابط التحميل..."
    override val downloadNoStreamsAvailable = "لا توجد روابط تحميل متاحة لهذا العمل حالياً."
    /**
     * The em dash joins two clauses in one literal, and the second clause names the downloads page
     * in words matching tabDownloads.
     */
    override val downloadStartedNotice = "بدأ التحميل — يمكنك متابعته من صفحة التحميلات"
    override val downloadsActiveSection = "جارٍ التحميل"
    override val downloadsCompletedSection = "جاهز للمشاهدة بدون إنترنت"
    override val downloadsEmptyTitle = "لا توجد تحميلات بعد"
    /**
     * The guillemets quote the text of downloadAction, so if that button label changes this
     * sentence still shows the old word.
     */
    override val downloadsEmptyBody = "اضغط على زر «تحميل» داخل صفحة أي فيلم أو حلقة لمشاهدتها لاحقاً بدون إنترنت."
    /**
     * Same text as playerPause.
     */
    override val downloadPause = "إيقاف مؤقت"
    override val downloadResume = "استئناف"
    override val downloadDelete = "حذف"
    override val downloadPlayOffline = "تشغيل بدون إنترنت"
    override val downloadSubtitlesIncluded = "مع الترجمة العربية"
    override val downloadFailedLabel = "تعذر التحميل"

    override val profileTitle = "الإعدادات"
    override val accountSectionTitle = "الحساب"
    /**
     * Only the caption; the device identifier itself is shown with it.
     */
    override val guestDeviceLabel = "معرّف الجهاز"
    override val signInOrSyncCta = "تسجيل الدخول"
    override val signOut = "تسجيل الخروج"
    override val activeProfileLabel = "الملف الشخصي"
    override val vipExpiresLabel = "صالح حتى"
    override val languageSectionTitle = "لغة التطبيق"
    /**
     * Each language is named in its own script, which is why englishLabel stays in Latin letters
     * within the Arabic table.
     */
    override val arabicLabel = "العربية"
    override val englishLabel = "English"

    override val themeInspectorTitle = "المظهر"
    override val themePresetLabel = "المظهر النشط"
    override val themeAccentContrastLabel = "الألوان والخط"
    override val themeRevisionLabel = "إصدار المظهر"
    override val themeLastSyncLabel = "آخر تحديث"
    override val themeNotSyncedYet = "الافتراضي"
    override val themeRefreshConfig = "تحديث الإعدادات"

    override val updatesSectionTitle = "تحديثات التطبيق"
    override val currentVersionLabel = "الإصدار الحالي"
    override val checkForUpdates = "التحقق من وجود تحديث"
    override val checkingForUpdates = "جارٍ التحقق من التحديثات..."
    override val appUpToDate = "تطبيق سيما محدّث لأحدث إصدار"

    override val authTitle = "أهلاً بك في سيما"
    override val authSubtitle = "سجّل دخولك لمزامنة مكتبتك ومتابعة المشاهدة على جميع أجهزتك."
    override val signInTab = "دخول"
    override val signUpTab = "حساب جديد"
    /**
     * otpTab and otpCodeLabel both state six digits in their text; if the code length changes,
     * both literals must change with it.
     */
    override val otpTab = "كود 6 أرقام"
    override val emailLabel = "البريد الإلكتروني"
    override val passwordLabel = "كلمة المرور"
    override val otpCodeLabel = "رمز التحقق (6 أرقام)"
    override val sendOtpButton = "إرسال رمز التحقق"
    override val verifyOtpButton = "تأكيد الرمز والدخول"
    override val signInButton = "تسجيل الدخول"
    override val createAccountButton = "إنشاء حساب"
    override val googleSignInButton = "المتابعة باستخدام Google"
    override val continueAsGuest = "المتابعة بدون حساب"
    override val switchToTvQrLogin = "تسجيل الدخول برمز QR للتلفزيون"
    override val tvQrTitle = "تسجيل الدخول على التلفزيون"
    override val tvQrSubtitle = "امسح رمز QR بكاميرا هاتفك أو سجّل الدخول مباشرة بالبريد الإلكتروني ورمز التحقق."
    /**
     * The three steps carry their own "1.", "2." and "3." prefixes, so a list that also numbers
     * its items would show each number twice.
     */
    override val tvQrStep1 = "1. افتح كاميرا هاتفك وامسح رمز QR الظاهر على الشاشة."
    override val tvQrStep2 = "2. أكّد الرمز المطابق على هاتفك."
    override val tvQrStep3 = "3. سيتم ربط حسابك ومزامنة مكتبتك تلقائياً."
    /**
     * Ends on the word for "within" with no time, so the remaining time has to follow it;
     * nextEpisodeCountdownLabel and playerAutoNextPrefix hold the same text.
     */
    override val tvQrExpiresIn = "ينتهي الرمز خلال"
    override val tvQrRegenerate = "توليد رمز جديد"
    override val tvQrUseEmailFallback = "الدخول بالبريد أو رمز التحقق"
    /**
     * Unlike error strings such as updateCheckFailed, both this message and authGoogleUnconfigured
     * tell the user they can carry on without the missing service.
     */
    override val authSupabaseUnconfigured = "خدمة الحسابات غير متاحة حالياً. يمكنك المتابعة والمشاهدة بحرية."
    override val authGoogleUnconfigured = "تسجيل الدخول عبر Google غير متاح حالياً، يمكنك الدخول بالبريد الإلكتروني."

    override val maintenanceTitle = "سيما تحت الصيانة"
    override val maintenanceFallbackMessage = "سيما تحت الصيانة حالياً، سنعود قريباً."
    override val tvBackExitPrompt = "اضغط رجوع مرة أخرى للخروج من سيما"

    override val updateAvailableTitle = "يتوفر إصدار جديد من سيما"
    override val updateMandatoryBadge = "تحديث إجباري"
    override val updateReleaseNotesTitle = "ما الجديد في هذا الإصدار"
    override val updateNowButton = "تحديث الآن"
    override val updateLaterButton = "لاحقاً"
    /**
     * The four update progress labels read in the order download, verify, install, installed; none
     * carries a percentage.
     */
    override val updateDownloadingLabel = "جارٍ تحميل التحديث..."
    override val updateVerifyingLabel = "جارٍ التحقق من أمان التحديث..."
    override val updateInstallingLabel = "جارٍ تثبيت الإصدار الجديد..."
    override val updateInstalledLabel = "تم تثبيت التحديث بنجاح"
    override val updatePermissionTitle = "يلزم السماح بتثبيت التحديثات"
    override val updatePermissionBody = "اسمح لتطبيق سيما بتثبيت التطبيقات من هذا المصدر لإكمال التحديث بأمان."
    override val updateOpenSettingsButton = "فتح إعدادات السماح"
    override val updateCheckFailed = "تعذر التحقق من التحديثات حالياً."

    override val providerDiagnosticsTitle = "إعدادات الاتصال"
    /**
     * playerFailoverExhaustedBody points the user to this setting by repeating its leading words,
     * so renaming this label leaves that pointer out of step.
     */
    override val dohDnsLabel = "الاتصال الآمن (DNS)"
    override val safeModeLabel = "وضع الحماية"
    /**
     * safeModeNormalBadge and safeModeActiveBadge are the two badge states, with
     * safeModeActiveDescription explaining the active one.
     */
    override val safeModeNormalBadge = "يعمل بشكل طبيعي"
    override val safeModeActiveBadge = "مُفعّل مؤقتاً"
    override val safeModeActiveDescription = "تم تفعيل وضع الحماية التلقائي بعد أعطال متكررة لضمان استقرار التطبيق."
    override val safeModeResetButton = "إعادة للوضع الطبيعي"
    override val runHealthCheckButton = "فحص الاتصال"
    override val runningHealthCheck = "جارٍ فحص الاتصال..."

    /**
     * Same text as pluginHomeEmptyTitle.
     */
    override val noActiveSourcesYet = "لا يوجد محتوى متاح حالياً."
    override val mediaTypeMovie = "فيلم"
    override val mediaTypeSeries = "مسلسل"
    override val mediaTypeAnime = "أنمي"
    override val mediaTypeLive = "بث مباشر"
    /**
     * Only a plural and a singular form exist here, so which one goes with a given count is
     * decided outside this object.
     */
    override val sourcesCountUnit = "مصادر"
    override val singleSourceUnit = "مصدر"
    override val shareAction = "مشاركة"
    override val bookmarkAction = "حفظ"
    override val bookmarkedAction = "محفوظ"
    override val openDetailsAction = "عرض التفاصيل"
    override val quickSearchSourcesAction = "بحث في مصادر أخرى"
    override val loadingLabel = "جارٍ التحميل..."
    override val emptySectionNotice = "لا توجد عناصر متاحة في هذا القسم حالياً."
    override val sectionLoadError = "تعذر تحميل هذا القسم حالياً."
    override val continueWatchingTitle = "أكمل المشاهدة"
    override val quickLibraryTitle = "مكتبتي المحفوظة"
    /**
     * Placed after a number, for example 45 gives "45 د متبقية"; its leading "د" is the same
     * minute abbreviation held alone by episodeMinutesUnit.
     */
    override val remainingMinutesSuffix = "د متبقية"
    override val removeFromContinueWatching = "إزالة من أكمل المشاهدة"
    override val loadingMoreItems = "جارٍ تحميل المزيد..."
    override val quickPreviewTitle = "معاينة سريعة"
    override val watchlistStatusTitle = "حالة القائمة"
    /**
     * Six watchlist statuses follow; statusCompleted matches detailsStatusEnded and statusDropped
     * matches detailsStatusCanceled.
     */
    override val statusWatching = "أشاهده الآن"
    override val statusPlanToWatch = "أرغب بمشاهدته"
    override val statusCompleted = "مكتمل"
    override val statusOnHold = "مؤجل"
    override val statusDropped = "متوقف"
    override val statusFavorites = "المفضلة"
    override val shareChooserTitle = "مشاركة عبر سيما"
    override val searchVoiceAction = "بحث صوتي"
    override val searchClearQuery = "مسح البحث"
    override val searchViewGrid = "شبكة موحّدة"
    override val searchViewBySource = "حسب المصدر"
    override val searchRecentTitle = "عمليات البحث الأخيرة"
    override val searchClearHistory = "مسح السجل"
    override val searchSuggestionsTitle = "اقتراحات سريعة"
    override val searchIdlePrompt = "ابحث عن الأفلام، المسلسلات، والأنمي على سيما."
    override val searchSearchingLabel = "جارٍ البحث في سيما..."
    override val searchNoResultsTitle = "لا توجد نتائج مطابقة"
    override val searchNoResultsBody = "جرّب كلمات مفتاحية مختلفة أو غيّر نوع المحتوى."
    override val searchAllSourcesFailed = "تعذر إتمام البحث حالياً."
    /**
     * A single singular word with no plural form here, used as is for any count.
     */
    override val searchResultsSummaryWord = "نتيجة"
    override val quickSearchTitle = "البحث في مصادر أخرى"
    override val quickSearchSubtitle = "قارن التطابقات والمرايا عبر جميع المصادر النشطة"
    /**
     * Neither the match label nor the bindings label includes a number or percent sign; the value
     * goes beside them.
     */
    override val quickSearchConfidenceLabel = "تطابق"
    override val quickSearchBindingsLabel = "روابط"

    /**
     * A prefix, so the position or episode to resume follows it.
     */
    override val detailsResumePrefix = "متابعة"
    override val detailsWatchTrailer = "مشاهدة الإعلان"
    /**
     * detailsEpisodesButton, detailsTabEpisodes and playerEpisodes all hold the same word.
     */
    override val detailsEpisodesButton = "الحلقات"
    override val detailsTabEpisodes = "الحلقات"
    override val detailsTabCastInfo = "الطاقم والمعلومات"
    override val detailsTabRecommendations = "أعمال مشابهة"
    override val detailsExpandOverview = "عرض المزيد"
    override val detailsCollapseOverview = "عرض أقل"
    override val detailsSynopsisTitle = "القصة"
    override val detailsCastTitle = "فريق العمل"
    override val detailsGenresTitle = "التصنيفات"
    override val detailsActiveSourcesTitle = "المصادر المرتبطة"
    override val detailsCanonicalIdLabel = "رقم العمل"
    override val detailsNoRecommendations = "لا توجد توصيات إضافية حالياً."
    override val detailsNoEpisodesYet = "لا توجد حلقات متاحة حالياً."
    /**
     * The guillemets quote the text of heroPlayAction; changing that label leaves this notice
     * showing the old words.
     */
    override val detailsMovieDirectStreamNotice = "اضغط «شاهد الآن» لبدء المشاهدة بأعلى جودة متاحة."
    override val detailsPartialLoadError = "تعذر تحميل بعض التفاصيل. يمكنك المحاولة مرة أخرى."
    override val detailsWatchProgressTitle = "تقدم المشاهدة"
    override val detailsWatchedCompleted = "تمت المشاهدة"
    /**
     * This fragment and detailsSeasonProgressOf are joined with numbers, e.g. 3 watched of 10
     * reads "شاهدت 3 من 10".
     */
    override val detailsSeasonProgressWatched = "شاهدت"
    override val detailsSeasonProgressOf = "من"
    override val detailsRoleDirector = "المخرج"
    override val detailsRoleCreator = "المؤلف"
    override val detailsInfoTitle = "معلومات العمل"
    override val detailsStatusLabel = "الحالة"
    override val detailsRuntimeLabel = "المدة"
    override val detailsStatusOngoing = "مستمر"
    override val detailsStatusEnded = "مكتمل"
    override val detailsStatusInProduction = "قيد الإنتاج"
    override val detailsStatusCanceled = "متوقف"
    override val detailsNextEpisodeTitle = "موعد الحلقة القادمة"
    override val detailsNextEpisodeToday = "تُعرض اليوم"
    override val detailsNextEpisodeTomorrow = "تُعرض غداً"
    override val detailsNextEpisodeTbaTitle = "مسلسل مستمر"
    override val detailsNextEpisodeTbaSubtitle = "سيتم الإعلان عن موعد الحلقة القادمة قريباً"
    /**
     * A number follows the prefix, e.g. season 2 gives "الموسم 2".
     */
    override val seasonLabelPrefix = "الموسم"
    override val seasonSpecialsLabel = "حلقات خاصة"
    override val audioFilterAll = "الكل"
    override val audioFilterSubbed = "مترجم"
    override val audioFilterDubbed = "مدبلج"
    override val sortLabel = "الترتيب"
    override val sortEpisodeAsc = "الحلقات: تصاعدي"
    override val sortEpisodeDesc = "الحلقات: تنازلي"
    override val sortAirDateNewest = "الأحدث عرضاً"
    override val sortAirDateOldest = "الأقدم عرضاً"
    override val sortUnwatchedFirst = "غير المشاهَدة أولاً"
    /**
     * The en dash sits between the first and last letters of the Arabic alphabet, the counterpart
     * of A–Z ordering.
     */
    override val sortTitleAsc = "العنوان: أ–ي"
    override val nextEpisodeCountdownLabel = "الحلقة القادمة خلال"
    /**
     * Both countdown units are singular only; any other grammatical form for larger counts is not
     * held here.
     */
    override val countdownDaysUnit = "يوم"
    override val countdownHoursUnit = "ساعة"
    /**
     * Same text as detailsWatchedCompleted.
     */
    override val markWatchedLabel = "تمت المشاهدة"
    override val markUnwatchedLabel = "تعيين كمشاهَد"
    override val episodeMinutesUnit = "د"

    override val streamResolverTitle = "اختيار سيرفر البث"
    override val streamResolverLoading = "جارٍ تجهيز أفضل سيرفرات سيما..."
    /**
     * Holds no figure, so the number of servers found is shown beside it.
     */
    override val streamResolverFoundCount = "سيرفرات متاحة"
    override val streamResolverEmpty = "لم يتم العثور على روابط بث نشطة لهذا العمل حالياً."
    override val streamResolverSubtitlesUnit = "ترجمة"
    override val streamResolverReadyTitle = "السيرفرات جاهزة للتشغيل"
    override val streamResolverReadyBody = "اختر أي سيرفر لبدء المشاهدة فوراً."
    override val streamResolverSaveResumePoint = "حفظ نقطة متابعة"
    /**
     * The guillemets quote the text of continueWatchingTitle, which is a separate literal.
     */
    override val streamResolverProgressSaved = "تم حفظ التقدم في «أكمل المشاهدة»"

    override val playerLoadingStream = "جارٍ تشغيل السيرفر..."
    override val playerBuffering = "جارٍ التحميل المؤقت..."
    override val playerPlay = "تشغيل"
    override val playerPause = "إيقاف مؤقت"
    /**
     * The ten seconds is written into both seek labels, so if the seek step changes, this text has
     * to change with it.
     */
    override val playerRewind10 = "ترجيع 10 ثوانٍ"
    override val playerForward10 = "تقديم 10 ثوانٍ"

    override val playerServers = "السيرفرات"
    override val playerQualityAudio = "الجودة والصوت"
    override val playerSubtitles = "الترجمة"
    override val playerSpeed = "السرعة"
    override val playerAspect = "الأبعاد"
    override val playerEpisodes = "الحلقات"
    override val playerLockScreen = "قفل الشاشة"
    override val playerUnlockPrompt = "اضغط مطولاً أو مرتين لإلغاء القفل"
    override val playerUnlockAction = "إلغاء القفل"
    override val playerPipAction = "صورة داخل صورة"
    override val playerBackgroundAudio = "صوت الخلفية"
    override val playerBackgroundAudioOn = "صوت الخلفية: مُفعّل"
    override val playerBackgroundAudioOff = "صوت الخلفية: متوقف"
    override val playerSkipIntro = "تخطي المقدمة"
    override val playerSkipRecap = "تخطي الملخص"
    override val playerSkipOutro = "تخطي النهاية"
    override val playerSkipCredits = "تخطي التتر"
    /**
     * The 85 seconds is part of the literal, so a change to that skip length needs this text
     * changed too.
     */
    override val playerQuickSkip85 = "تخطي +85 ث"
    override val playerAutoNextPrefix = "الحلقة القادمة خلال"
    override val playerPlayNow = "شغّل الآن"
    override val playerNextEpisode = "الحلقة التالية"
    override val playerFailoverSwitching = "تعذر السيرفر، جارٍ التحويل التلقائي لسيرفر بديل..."
    override val playerFailoverExhaustedTitle = "تعذر تشغيل جميع السيرفرات المتاحة"
    override val playerFailoverExhaustedBody = "تحقق من اتصالك بالإنترنت أو غيّر إعداد الاتصال الآمن من الإعدادات."
    /**
     * Stops before the position, so the resumed time has to follow it.
     */
    override val playerResumedFrom = "تمت المتابعة من"
    override val playerSpeedBoostActive = "سرعة مضاعفة"
    override val playerBrightnessLabel = "السطوع"
    override val playerVolumeLabel = "الصوت"
    override val playerAudioBoostLabel = "تعزيز الصوت"
    override val playerAspectFit = "ملائم"
    override val playerAspectFill = "ملء الشاشة"
    override val playerAspectStretch = "تمديد"
    override val playerAspectFixedWidth = "عرض ثابت"
    override val playerActiveBadge = "نشط"
    override val playerFailedBadge = "فشل"
    override val playerQualityAuto = "تلقائي"
    override val playerVideoQualityTitle = "جودة الفيديو الحالي"
    override val defaultPlaybackQualityTitle = "جودة التشغيل الافتراضية"
    override val defaultPlaybackQualitySubtitle = "يتم اختيار هذه الجودة تلقائياً عند تشغيل أي فيلم أو حلقة."
    override val playerAudioTrackTitle = "المسار الصوتي"
    override val playerNoAudioTracks = "المسار الصوتي الافتراضي"
    override val playerSubTabTracks = "المسارات"
    override val playerSubTabSync = "المزامنة"
    override val playerSubTabStyle = "المظهر"
    override val playerSubtitlesOff = "إيقاف الترجمة"
    override val playerSubEmbeddedBadge = "مدمجة"
    /**
     * Holds the brand word typed out, not read from brandName.
     */
    override val playerSubExternalBadge = "سيما"
    override val playerSubOnlineBadge = "أونلاين"
    override val playerSearchOnlineSubtitles = "بحث عن ترجمة عربية أونلاين"
    override val playerSearchingSubtitles = "جارٍ البحث عن ترجمة عربية..."
    override val playerNoOnlineSubtitles = "لم يتم العثور على ترجمات عربية إضافية."
    override val playerSubSyncTitle = "مزامنة توقيت الترجمة"
    override val playerSubSyncHint = "حرّك التوقيت للأمام أو للخلف لمطابقة الحوار للترجمات الخارجية والأونلاين."
    override val playerSubSyncReset = "إعادة الضبط"
    /**
     * Names the external and online kinds, the two badges above besides the embedded one.
     */
    override val playerSubSyncUnavailable = "اختر ترجمة خارجية أو أونلاين لتفعيل مزامنة التوقيت."
    override val playerSubFontSize = "حجم الخط"
    override val playerSubColor = "لون النص"
    override val playerSubEdgeStyle = "حواف النص"
    override val playerSubEdgeOutline = "حدود"
    override val playerSubEdgeShadow = "ظل"
    override val playerSubEdgeRaised = "بارز"
    override val playerSubEdgeNone = "بدون"
    override val playerSubBgOpacity = "شفافية الخلفية"
    override val playerSubBottomPadding = "ارتفاع الترجمة"
    override val playerLiveBadge = "مباشر"
    override val playerPreloadedBadge = "جاهز فوراً"
    override val playerSwitchingEpisode = "جارٍ تحميل الحلقة..."
    /**
     * A prefix, so any progress detail is appended to it.
     */
    override val cs3SyncingPluginsPrefix = "جارٍ تجهيز مكتبة سيما"
    override val pluginHomeLoadErrorTitle = "تعذر تحميل المحتوى"
    override val pluginHomeEmptyTitle = "لا يوجد محتوى متاح حالياً."
    override val pluginHomeLoadingLabel = "جارٍ تحميل المحتوى..."

    /**
     * Two more player status lines: one shown while preparing, one when no playable server is
     * left.
     */
    override val playerPreparingStream = "جارٍ تجهيز البث..."
    override val playerNoPlayableStreams = "تعذر العثور على سيرفر بث متاح"
}
