/**
 * Each array is read by index, so every entry must keep its place.
 */
public class Texts {
    // Title menu messages
    static String[] startTexts = {
        "Нет сохранённого аккаунта. Войдите или зарегистрируйтесь.",
        "Выйти из игры?"
    };

    // Login panel options (state 112): the cursor runs over 3 fields plus these
    static String[] optionLabels = GameStrings.loginOptions;

    // Character selection hints: by menu item, then "Уровень N. Персонаж заблокирован."
    static String[] characterTexts = {
        "Войти в игру этим персонажем.",
        "Удалить этого персонажа.",
        "Сменить имя этого персонажа.",
        "Уровень ",
        ". Персонаж заблокирован."
    };

    /**
     * These are read by the same menu index as characterTexts, except that item 0 asks to unlock a
     * locked character instead of entering.
     */
    static String[] characterActionTexts = {
        "Персонаж заблокирован. Разблокировать его?",
        "Удалить этого персонажа? Восстановить его будет нельзя.",
        "Сменить имя этого персонажа?"
    };

    // Spirit panel confirmations
    static String[] statTexts = {
        "Открыть новую ячейку умения для духа ",
        "?",
        "Сбросить все распределённые очки духа?"
    };

    // Loader status line (ServerLoader.statusText), the last when entering the world
    static String[] statusTexts = {
        "Загрузка...",
        "Пожалуйста, подождите...",
        "Подключение к серверу...",
        "Загрузка данных...",
        "Загрузка ресурсов...",
        "Загрузка карты...",
        "Построение карты...",
        "Загрузка фона...",
        "Загрузка завершена",
        "Загрузка монстров...",
        "Загрузка NPC...",
        "Загрузка объектов...",
        "Данные персонажа получены",
        "Авторизация пройдена",
        "Вход в игровой мир..."
    };
}
