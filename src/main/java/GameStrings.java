import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

public interface GameStrings {
    String[] stringArray06 = null;

    String[] identityLabels = null;

    String[] registerErrors = null;

    String[] loginLabels = null;

    String[] stoneTexts = null;

    String[] characterLabels = null;

    String[] chatStrings = null;

    String[] paymentLabels = null;

    String[] searchLabels = null;

    String[] auctionStrings = null;

    String[] filterLabels = null;

    String[] mailLabels = null;

    String[] passwordErrors = null;

    String[] authTexts = null;

    String[] captainHints = null;

    String[] changePasswordLabels = null;

    String[] dialogLabels = null;

    String[] editLabels = null;

    String[][] fourthChoice = null;

    String[][] keyHelpPairs = null;

    String[] registerLabels = null;

    String[] settingsLabels = null;

    String[] amountLabels = null;

    String[] auctionFormLabels = null;

    String[] clearPasswordLabels = null;

    String[] footerTexts = null;

    String[] growthTexts = null;

    String[] inputErrors = null;

    String[][] optionValues = null;

    String[] pinLabels = null;

    String[] resetPasswordLabels = null;

    String[] setPasswordLabels = null;

    String[][] shortLabels = null;

    String[] categoryLabels = null;

    int[] channelIds = null;

    String[] codeLabels = null;

    String[] identityMessages = null;

    String[] passwordChangeLabels = null;

    int[] quantityStrings = null;

    String[] rechargeStrings = null;

    String[] replyLabels = null;

    String[] selectionLabels = null;

    String[] settingsRows = null;

    String[] stringArray13 = null;

    String[] stringArray15 = null;

    String[] tradeTexts = null;

    int[] updateMessages = null;

    String[] verifyPasswordLabels = null;

    String[][] actionMenuTable = null;

    Object[] agentLabels = null;

    String[] amountErrors = null;

    String[] itemDescriptions = null;

    String[] loginOptions = null;

    byte[] menuOrder = null;

    String[] messageFormLabels = null;

    Object[] networkSetupTexts = null;

    String[] numberInputStrings = null;

    String[][] optionValueTable = null;

    String[] ranks = null;

    String[] recoveryErrors = null;

    String[] settingsHelp = null;

    String[] stringArray14 = null;

    String[] styleNames = null;
    String[] classNames = null;
    String[] classMarkers = null;
    String[] classTexts = null;
    String[][] classDescriptions = null;
    String[] nameLabels = null;

    String[] targetMenuTitles = null;

    String[] amountOptions = null;

    String[] auctionOptions = null;

    String[] autoTaskStrings = null;

    String[] categoryNames = null;

    String[] channelNames = null;

    String[] characterMenu = null;

    String[] characterMenuMarked = null;

    Object chatTabs = null;

    String[][] choiceLabelStrings = null;

    String[] counts = null;

    String[] filterCategories = null;

    String[] filterLevels = null;

    String[] filterRanges = null;

    String[] filterSorts = null;

    String[] filterTypes = null;

    String[] itemLabels = null;

    String[] itemTags = null;

    String labelCode114 = null;

    String labelCode27 = null;

    String labelCode32 = null;

    String[] loadedStrings = null;

    String[] modeDescriptions = null;

    Object[] priceLabels = null;

    String[] qualityLevels = null;

    Object[] quantityPromptStrings = null;

    String[] rechargeTypes = null;

    String[] scrollableTitles = null;

    String[] settingDescriptions = null;

    String[] settingLabels = null;

    Object[] splitPromptStrings = null;

    String[] titles = null;

    String[] typeNames = null;
}
