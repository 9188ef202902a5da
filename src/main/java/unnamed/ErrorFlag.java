package unnamed;

/**
 * Decoded from six status bytes by FrameUtils.parseStatus. Not all mean failure: ECR_IS_FISCALIZED
 * and VAT_RATES_ASSIGNED_AT_LEAST_ONCE describe set-up state. NONE appears only alone.
 */
enum ErrorFlag {
    GENERAL_ERROR, // Eroare generala
    PRINTING_MECHANISM_FAILURE, // Eroare a mecanismului de printare
    TIME_DATE_IS_NOT_SET, // Data si ora nu sunt setate
    INVALID_COMMAND_CODE, // Cod de comanda invalid
    SYNTAX_ERROR, // Eroare de sintaxa
    THREE_CONSECUTIVE_WRONG_PASSWORDS, // Trei parole consecutive gresite
    RAM_RESET, // RAM-ul a fost resetat
    COMMAND_EXECUTION_IS_NOT_PERMITTED, // Executia comenzii nu este permisa
    OVERFLOW, // Depasire
    OPEN_NON_FISCAL_RECEIPT, // Bon non fiscal deschis
    ELECTRONIC_JOURNAL_OVERFLOW, // Jurnalul electronic este plin
    OPEN_FISCAL_RECEIPT, // Bon fiscal deschis
    PAPER_END, // Sfarsit hartie
    GENERAL_FISCAL_FM_MEMORY_ERROR, // Eroare generala a memoriei fiscale
    FULL_FISCAL_MEMORY, // Memoria fiscala este plina
    LESS_THAN_60_FREE_RECORDS_IN_FM, // Mai putin de 60 inregistrari libere in memoria fiscala
    ERROR_RECORD_IN_FM, // Inregistrare eronata in memoria fiscala
    ERROR_WHEN_RECORDING_IN_FM, // Eroare la scrierea in memoria fiscala
    ECR_IDENTIFICATION_NUMBER_IS_RECORDED_IN_FM, // Numarul de identificare a ECR este inregistrat in MF
    VAT_RATES_ASSIGNED_AT_LEAST_ONCE, // Cotele TVA au fost setate cel putin o data
    ECR_IS_FISCALIZED, // Casa de marcat a fost fiscalizata
    THE_FM_SET_IN_READONLY_MODE, // Memoria fiscala este in modul doar citire
    NONE // No flags
}
